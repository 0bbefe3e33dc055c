/*
 * Wraps Google Analytics reporting behind one object built with a context. Activity start and stop
 * go to the GoogleAnalytics singleton for the activity passed in. Screen views, events and errors
 * each build one hit and send it through the tracker that Analytics.getGaTracker gives for the
 * stored context, looked up anew on every call.
 */
package bml.prods.instasave;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's one way to report screens, events and errors; hits go through Analytics' shared
 * tracker.
 */
public class AnalyticsTracker {
    /**
     * Used only to look up the tracker on each send; InstaSaveApplication passes itself here.
     */
    private Context context;

    public AnalyticsTracker(Context context) {
        this.context = context;
    }

    public void reportActivityStart(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    public void reportActivityStop(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }

    /**
     * The name is set on the tracker before the screen-view hit is built and sent, so the hit
     * carries it.
     */
    public void setScreenName(String screenName) {
        Tracker tracker = Analytics.getGaTracker(context);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void trackEvent(String category, String action, String label) {
        Analytics.getGaTracker(context).send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    public void logError(String type, String message, String source) {
        // Sends a non-fatal exception hit whose description joins the three parts; for example,
        // type "IO", source "Save" and message "denied" give "IO@Save: denied".
        Analytics.getGaTracker(context).send(new HitBuilders.ExceptionBuilder().setDescription(type + "@" + source + ": " + message).setFatal(false).build());
    }
}
