package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Google Analytics client (play-services-analytics, which the registry does not
 * serve): only the members the app calls. Trackers record their hits instead of sending them.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The real client reads the tracker's settings from this XML resource; the stand-in needs none.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /**
     * The real client opens a session here; the stand-in has nothing to send.
     */
    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
