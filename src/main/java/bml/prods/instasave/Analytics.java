/*
 * Holds event category names and one lazily built Google Analytics tracker that is shared across
 * the app, configured from R.xml.global_tracker with advertising-ID collection turned on.
 */
package bml.prods.instasave;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class Analytics 
{
	//Timing event category names
	public static final String TIMING_CATEGORY_POPUP = "Popup";
	
	//Events categories
	public static final String EVENT_CATEGORY_PURCHASE = "Purchase";
	public static final String EVENT_CATEGORY_ADS = "Ads";
	public static final String EVENT_CATEGORY_RATE = "Rate";

	
	private static Tracker gaTracker = null;
	
	/**
	 * The next getGaTracker call builds a new tracker; BaseActivity calls this from onDestroy.
	 */
	public static void clearTracker()
	{
		gaTracker = null;
	}
	
	public static Tracker getGaTracker(Context context)
	{
		// Built once and then reused; the context passed to later calls is ignored.
		if(gaTracker == null)
		{
			GoogleAnalytics gai = GoogleAnalytics.getInstance(context);
	
			gaTracker = gai.newTracker(R.xml.global_tracker);
			gaTracker.enableAdvertisingIdCollection(true);
		}
		
		return gaTracker;
	}
}
