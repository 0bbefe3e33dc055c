/*
 * Watches ad views until they meet their ImpressionCriteria, then fires the ad's impression
 * tracker URLs and tells the owning controller. trackImpression queues one Impression per ad and
 * view and starts the scheduler. The scheduler re-runs impressionChecker every 500 ms on a single
 * thread. Each pass drops entries that became viewable or expired, records impressed ads so they
 * are never queued again, and stops the scheduler once the queue is empty.
 */
package com.ads.core;

import android.view.View;

import com.ads.core.logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class ImpressionManager {

	/**
	 * Synchronized list whose own monitor also guards iteration; holding it blocks add and remove
	 * calls from other threads.
	 */
	List<Impression> impressions;
	ExecutorService executor;

	/**
	 * Ads that already produced an impression, compared with AdModel.equals.
	 */
	List<AdModel> impressedAds;

	//calls the corresponding listener to track the adview
	protected final Runnable impressionChecker = new Runnable() {

		@Override
		public void run() {
			// Holding the list's lock for the whole pass keeps entries from being added or removed
			// while the iterator walks it.
			synchronized (impressions) {
				Iterator<Impression> it = impressions.iterator();
				while (it.hasNext()) {
					Impression imp = it.next();
					boolean shouldRemove = false;
					if (imp.isViewable()) {
						AdModel ad = imp.getAd();
						if (ad != null && ad.getImpressionTrackers() != null
								&& ad.getImpressionTrackers().size() > 0) {
							// Tracker requests go to the pool so network time does not delay the
							// next visibility check.
							executor.execute(new UrlTracker(imp.ad
									.getImpressionTrackers()));
							
						} else {
							Logger.log(Logger.Level.ERROR, "Impression Urls Not Found ");
						}
						try {
							BaseController listener = imp.getListener();
							if (listener != null) {
								// The view may be null here if it has already been garbage
								// collected, because Impression holds it weakly.
								listener.notifyViewBound(imp.getView(), ad);
							}
						} catch (Exception ex) {
							Logger.log(Logger.Level.WARN,
									"Cannot inform Controller for Impression ",
									ex);
						}
						shouldRemove = true;
						impressedAds.add(ad);
					}
					// Entries that never become viewable are dropped 30 seconds after creation.
					if (imp.isExpired()) {
						shouldRemove = true;
					}
					if (shouldRemove) {
						it.remove();
					}					
				}

				if (impressions.isEmpty()) {
					// Stopping on an empty queue; the next trackImpression call starts it again.
					scheduler.stop();
				}
			}
		}
	};

	//adds an adview in impression list to track
	public void trackImpression(BaseController listener, AdModel ad,
			View adView, ImpressionCriteria criteria)
			throws Exception {
		// Null ads, null views and ads that fail isValid are ignored.
		if (ad != null && adView != null && ad.isValid()) {
			if (impressedAds.contains(ad)) {
				return;
			}
			Impression adImpression = null;
			Impression viewImpression = null;
			// The list's own lock is held while iterating, as in impressionChecker.
			synchronized (impressions) {
				for (Impression impression : impressions) {
					if (impression.ad == ad) {
						adImpression = impression;
					}
					if (impression.getView() == adView) {
						viewImpression = impression;
					}
				}
			}
			// An existing entry that holds both this ad and this view is kept, so its visibility
			// timer keeps running. Otherwise the matching entries are removed (removing null is a
			// no-op) and a fresh Impression restarts the timing.
			if (adImpression != null || viewImpression != null) {
				if (adImpression != viewImpression) {
					impressions.remove(adImpression);
					impressions.remove(viewImpression);
					impressions.add(new Impression(listener, ad, adView, criteria));
				}
			} else {
				impressions.add(new Impression(listener, ad, adView, criteria));
			}
			
			scheduler.start();						
			Logger.log(Logger.Level.INFO, "Added Native Ad in Impression Manager queue");
		}
	}

	boolean isImpressed(AdModel ad) {
		return impressedAds.contains(ad);
	}
	
	interface Scheduler {
		void start();

		void stop();
	}

	Scheduler scheduler;

	class DefaultScheduler implements Scheduler {
		ScheduledExecutorService executor;
		ScheduledFuture<?> future = null;

		AtomicBoolean running = new AtomicBoolean(false);

		{
			executor = Executors.newScheduledThreadPool(1);
		}

		@Override
		public void start() {

			// The compareAndSet lets only one caller schedule the checker even if several pass the
			// first test together.
			if (running.get()) return;
			// possible race condition.
			if (running.compareAndSet(false, true)) {
				try {
					// First check runs at once; each later check starts 500 ms after the previous
					// one finishes.
					future = executor.scheduleWithFixedDelay(impressionChecker, 0, 500,
							TimeUnit.MILLISECONDS);

				} catch (Exception ex) {
					Logger.log(Logger.Level.ERROR, "Could not start Impression Service", "ImpressionManager", ex);
				}
			}
		}

		@Override
		public void stop() {
			if (running.get()) {
				if (running.compareAndSet(true, false)) {
					// cancel(true) interrupts a check in progress; the single scheduler thread
					// stays alive for a later start.
					if (future != null) future.cancel(true);
				}
			}
		}
	};

	{
		// Three threads run tracker requests; each manager instance owns its own pools.
		executor = Executors.newFixedThreadPool(3);
		impressions = Collections.synchronizedList(new ArrayList<Impression>());
		impressedAds = Collections.synchronizedList(new ArrayList<AdModel>());

		scheduler = new DefaultScheduler();
	}

	public ImpressionManager() {}
}
