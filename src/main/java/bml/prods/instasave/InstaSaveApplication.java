/*
 * Application object that builds the app-wide services once, when the process starts, and hands
 * out those same instances through its getters. onCreate opens the private preferences named after
 * the package, bumps the launch counter, then creates the tracker, request manager, saver and font
 * helper, each given this application. The getters return null before onCreate has run. The access
 * token and the save path live in the same preferences file, so every part that reads them through
 * this class sees one store.
 */
package bml.prods.instasave;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import bml.prods.instasave.fragments.PhotoListFragment;
import bml.prods.instasave.rest.service.RequestManager;
import bml.prods.instasave.save.SaveManager;

import java.util.Locale;

/**
 * Holds what the whole app shares: its preferences with the access token and the save path, the
 * request manager, the saver, the font helper and the tracker.
 */
public class InstaSaveApplication extends Application {
    private SharedPreferences preferences;
    private AnalyticsTracker tracker;
    private RequestManager requestManager;
    private SaveManager saver;
    private FontHelper fontHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Launch counter; PhotoListFragment shows the long-touch help after more than five.
        preferences.edit().putInt("startUps", preferences.getInt("startUps", 0) + 1).apply();

        tracker = new AnalyticsTracker(this);
        requestManager = new RequestManager(this);
        saver = new SaveManager(this);
        fontHelper = new FontHelper(this);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public String getAccessToken() {
        return preferences.getString("accessToken", null);
    }

    /**
     * A null token removes the stored one, which logs the user out.
     */
    public void setAccessToken(String accessToken) {
        // commit writes synchronously, unlike the apply used for the launch counter, so code that
        // runs right after this call already reads the new token.
        preferences.edit().putString("accessToken", accessToken).commit();
    }

    public String getSavePath() {
        // Without a stored "path", the default is an InstaSave folder inside the shared Pictures
        // directory, worked out again on every call.
        return preferences.getString("path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/InstaSave");
    }

    public AnalyticsTracker getTracker() {
        return tracker;
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    public SaveManager getSaver() {
        return saver;
    }

    public FontHelper getFontHelper() {
        return fontHelper;
    }

    /**
     * The save folder of a feed type when saves are grouped by feed type.
     */
    public static String feedTypeName(PhotoListFragment.RequestType type) {
        switch (type) {
            case FEED:
                return "feed";
            case OWN:
                return "own";
            case LIKED:
                return "likes";
            case POPULAR:
                return "popular";
            default:
                // Any other type falls back to its constant name in lower case; Locale.US keeps a
                // device locale such as Turkish from changing letters like I.
                return type.toString().toLowerCase(Locale.US);
        }
    }
}
