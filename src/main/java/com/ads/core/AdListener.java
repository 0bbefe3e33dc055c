/*
 * No-op callbacks for ad load, error, click, show, close and impression.
 */
package com.ads.core;

class AdListener {
	void onAdLoaded() {
	}
	void onAdError(final com.ads.core.AdError enumError) {
	}
	void onAdClicked() {
	}
	void onAdShown() {
	}
	void onAdClosed() {
	}
	void onAdImpression() {
	}
}
