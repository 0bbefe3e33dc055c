/*
 * Collects device, app, network and SIM details once in the constructor. Each lookup has its own
 * try block, so a failing lookup leaves only its own field null or zero. The advertising ID and
 * the limit-tracking flag are filled in later by a background task, so they read null and false
 * until it finishes. Connection type and orientation are read live on each call, using the
 * connectivity service and the weakly held context kept by the constructor.
 */
package com.ads.core;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.lang.ref.WeakReference;

import com.ads.core.logging.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

/**
 * Contains a set of methods to get information from the device and the environment
 */
public class DeviceInfo {

    /**
     * Mobile Network Operator name
     */
    String networkOperator;

    /**
     * ISO country code of the SIM as reported by the telephony service; null if the lookup failed.
     */
    String simCountry;

    /**
     * Mobile country code: the first three characters of the SIM operator string, set only when
     * the SIM is ready.
     */
    String simMcc;

    /**
     * Mobile network code: the rest of the SIM operator string after the country code.
     */
    String simMnc;

    /**
     * Screen width in pixels
     */
    int screenWidth;

    /**
     * Screen height in pixels
     */
    int screenHeight;

    /**
     * Last known location of the device
     */
    Location location;

    /**
     * Language name of the default locale
     */
    String language;

    /**
     * Whether user has limit ad tracking
     */
    boolean limitAdTracking;

    /**
     * Advertising ID
     */
    String advertisingId;

    /**
     * the main application package name
     */
    String packageName;

    /**
     * the main application name
     */
    String appName;

    /**
     * app version
     */
    String appVersion;

    /**
     * Current orientation. String values are PORTRAIT, LANDSCAPE, UNDEFINED or empty
     */
    String orientation;

    /**
     * Used by getConnectionType; stays null if the service lookup threw.
     */
    ConnectivityManager connectivityManager = null;
    /**
     * Held weakly so that keeping a DeviceInfo does not keep the context alive; getOrientation
     * reads it on every call.
     */
    WeakReference<Context> contextRef = null;

    /**
     * Creates an instance of DeviceInfo and inspects the environment to get details
     *
     * @param context Any valid application context
     */
    public DeviceInfo(Context context) {
        contextRef = new WeakReference<Context>(context);

        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Passing true limits the choice to enabled providers. With none enabled the result is
            // null and location stays null.
            String locationProvider = locationManager.getBestProvider(new Criteria(), true);
            if (locationProvider != null) {
                this.location = locationManager.getLastKnownLocation(locationProvider);
            }
        } catch (Exception e) {
            this.location = null;
        }

        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {

        }

        try {
            this.packageName = context.getPackageName();
        } catch (Exception e) {
        }

        try {
            // versionName of the host package as declared in its manifest.
            this.appVersion = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {

        }

        try {
            // Resolves the label resource id. If the label has no resource id the lookup throws
            // and appName stays null.
            this.appName = context.getString(context.getApplicationInfo().labelRes);
        } catch (Exception e) {
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                this.networkOperator = telephonyManager.getNetworkOperatorName();
            } catch (Exception ex) {
            }
            try {
                // The operator string is read only when the SIM is ready. For "310260" the split
                // gives MCC "310" and MNC "260"; a string shorter than three characters throws and
                // leaves both null.
                if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    String simOperator = telephonyManager.getSimOperator();
                    this.simMcc = simOperator.substring(0, 3);
                    this.simMnc = simOperator.substring(3);
                }
            } catch (Exception e) {
            }
            try {
                this.simCountry = telephonyManager.getSimCountryIso();
            } catch (Exception e) {
            }

        } catch (Exception e) {
        }

        try {
            // Language code of the current configuration's locale, such as "en".
            this.language = context.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
        }

        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            this.screenWidth = dm.widthPixels;
            this.screenHeight = dm.heightPixels;
        } catch (Exception e) {
        }

        try{
            // Stores the orientation at construction time; getOrientation replaces it with a fresh
            // value on each call.
            this.orientation = resolveOrientation(context);
        } catch (Exception e) {
        }

        // advertisingId is still null at this point on a new instance, so the lookup task is
        // always started.
        if (advertisingId == null) {
            // executeOnExecutor exists only from Honeycomb on, so older platforms fall back to
            // execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new AdvertisingIdTask(context).executeOnExecutor(AdSdk.executor, new Void[0]);
            } else {
                new AdvertisingIdTask(context).execute(new Void[0]);
            }
        }
    }

    /**
     * Gets the user agent.
     *
     * @return the user agent
     */
    public String getUserAgent() {
        // Returns the http.agent system property, or null if it is not set.
        return System.getProperty("http.agent");
    }

    /**
     * Gets the last known location of the device.
     *
     * @return the last known location
     */
    public Location getLocation() {
        return this.location;
    }

    /**
     * Gets the Operating System version.
     *
     * @return the operating system version
     */
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Gets the device manufacturer.
     *
     * @return the device manufacturer
     */
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Gets the device model.
     *
     * @return the device model
     */
    public String getModel() {
        return Build.MODEL;
    }

    /**
     * Gets the network operator name.
     *
     * @return the network operator name
     */
    public String getNetworkOperator() {
        return networkOperator;
    }

    public boolean isLimitAdTracking() {
        return limitAdTracking;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public String getHashedAdvertisingId() {
        // Hashes whatever ID is held right now, which is still null until AdvertisingIdTask has
        // completed.
        return AdUtils.sha1(getAdvertisingId());
    }

    public String getLanguage() {
        return language;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Gets the current connection type.
     *
     * @return the connection type
     */
    public String getConnectionType() {
        // Returned codes: "0" for no connection or a type other than Wi-Fi and mobile, "2" for
        // Wi-Fi, "4" for 2G, "5" for 3G, "6" for LTE and "3" for any other mobile subtype.
        String connectionType = "0";

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            int type = activeNetworkInfo.getType();
            switch (type) {
                case ConnectivityManager.TYPE_WIFI:
                    connectionType = "2"; // wifi
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    // Example: an active mobile network with subtype HSPA lands in the 3G group
                    // and gives "5"; a subtype not listed here falls to the default and gives "3".
                    switch (activeNetworkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            connectionType = "5"; // 3g
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            connectionType = "6"; //4g
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            connectionType = "4"; //2g
                            break;
                        default:
                            connectionType = "3";
                            break;
                    }

                    break;
            }
        }
        return connectionType;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public String getOrientation() {
        // The constructor always sets contextRef, so in practice the orientation is recomputed on
        // every call.
        if (contextRef == null) {
            return this.orientation;
        } else {
            // If the context has been garbage collected, the reference yields null and
            // resolveOrientation returns "".
            this.orientation = resolveOrientation(contextRef.get());
        }

        return this.orientation;
    }

    private String resolveOrientation(Context context) {
        if(context == null) {
            return "";
        }

        // Square and unrecognised values both map to "", so "" means none of portrait, landscape
        // or undefined.
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return "LANDSCAPE";
            case Configuration.ORIENTATION_PORTRAIT:
                return "PORTRAIT";
            case Configuration.ORIENTATION_SQUARE:
                return "";
            case Configuration.ORIENTATION_UNDEFINED:
                return "UNDEFINED";
            default:
                return "";
        }
    }

    public String getOsName() {
        return "Android";
    }

    public String getSimMcc() {
        return simMcc;
    }

    public String getSimMnc() {
        return simMnc;
    }

    public String getSimCountry() {
        return simCountry;
    }

    /**
     * Non-static inner task, so it can write the outer advertisingId and limitAdTracking fields
     * directly from its worker thread.
     */
    public class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {

        Context context;

        AdvertisingIdTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Blocking call into Google Play services, which is why it runs off the main
                // thread. Any failure is only logged and leaves the ID null.
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
                advertisingId = info.getId();
                limitAdTracking = info.isLimitAdTrackingEnabled();

            } catch (IOException e) {
                Logger.log(Logger.Level.ERROR, "Failed to initialize Fernleaf SDK - Problem with advertising Info: " + e.toString());
            } catch (GooglePlayServicesNotAvailableException e) {
                Logger.log(Logger.Level.ERROR, "Failed to initialize Fernleaf SDK - Problem with Google play Services: " + e.toString());
            } catch (GooglePlayServicesRepairableException e) {
                Logger.log(Logger.Level.ERROR, "Failed to initialize Fernleaf SDK - Problem with Google play Services: " + e.toString());
            } catch (IllegalStateException e) {
                Logger.log(Logger.Level.ERROR, "Failed to initialize Fernleaf SDK - " + e.toString());
            } catch (Exception e) {
                Logger.log(Logger.Level.ERROR, "Failed to initialize Fernleaf SDK - " + e.toString());
            }
            // Drops the context once the lookup is done so the finished task no longer holds it.
            this.context = null;
            return null;
        }
    }
}
