package com.ads.core;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;

// Keeps ad information that should be tracked for impressions
//check visibility 0 or not: UI renedered or not
//get global rect: check visibility inside parent
class Impression {
	/**
	 * Listener and view are held weakly so a tracked entry does not keep them alive; once the view
	 * is collected it never counts as visible and the entry ends by expiry.
	 */
	WeakReference<BaseController> adListener;
	WeakReference<View> view;
    AdModel ad;
    ImpressionCriteria criteria;

	long createdAt = 0;
	long visibleSince = 0;
	long shownAt = 0;

	// @param criteria:Object which is consist of view visiblity time and percentage
	Impression(BaseController adListener, AdModel ad, View view,
                ImpressionCriteria criteria) {
		this.adListener = new WeakReference<BaseController>(adListener);
		this.ad = ad;
		this.view = new WeakReference<View>(view);
		this.criteria = criteria;
		createdAt = SystemClock.uptimeMillis();
	}

	/**
	 * @return true if the adView is visible
	 */
	boolean isViewable() {
		boolean visible = isMostlyVisible();
		
		// The timer starts on the first visible check and resets on any hidden one, so the minimum
		// time must be continuous. With 1000 ms and checks every 500 ms, passes at 0, 500 and 1000
		// ms are needed.
		if (visible && visibleSince == 0){
			visibleSince = SystemClock.uptimeMillis();
		}

		if (visible) {
			long now = SystemClock.uptimeMillis();

			if (now - visibleSince >= criteria.getMinTime()) {
				shownAt = now;
				return true;
			}

		} else {
			visibleSince = 0;
		}


		return false;
	}

	/**
	 * @return true if the visible share of the adView meets the criteria percentage
	 */
	boolean isMostlyVisible() {
		if (view != null && view.get() != null &&
				view.get().getVisibility() == View.VISIBLE && view.get().getParent() != null) {
			Rect visibleFrame = new Rect(); //max visible frame
			View target = view.get();
			target.getGlobalVisibleRect(visibleFrame); // Get visible rectangle
			int visibleArea = visibleFrame.width() * visibleFrame.height();
			int viewArea = target.getWidth() * target.getHeight();

			long viewPercentage  = 0;
			if (viewArea > 0){
				// Integer percent, rounded down: 100 * 6000 / 10000 = 60. A zero-area view stays
				// at 0.
				viewPercentage = 100 * visibleArea / viewArea;
			}
			
			if (viewPercentage >= criteria.getMinVisibilityPercentage()) {
				return true;
			}
		}

		return false;
	}

    //30 seconds - if impression cannot be tracked remove it from list
	boolean isExpired() {
		long now = SystemClock.uptimeMillis();
		// Measured with uptimeMillis, which does not advance during deep sleep.
		if (now - createdAt > 30000) return true;
		return false;	
	}
	
	public BaseController getListener() {
		return adListener.get();
	}
	
	public View getView() {
		return view.get();
	}
	
	public AdModel getAd() {
		return ad;
	}

}
