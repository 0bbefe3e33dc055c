/*
 * Collects everything the ad server needs for one request (placement, slot count, preload flag,
 * device, user, app and SDK metadata) and serializes it as a JSON body. The controller builds one
 * per load and passes it to the load task. It comes back with the response, so the controller can
 * see whether the load was a preload and which orientation to look up. toJson assembles the body
 * from the smaller section builders.
 */
package com.ads.core;

import android.location.Location;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

class AdRequest {
    String placementName;
    int slots;
    boolean preloading;
    DeviceInfo deviceInfo;
    boolean dynamicLayout;

    AdRequest(String placementName, int slots, boolean preloading, DeviceInfo deviceInfo) {
        this.placementName = placementName;
        this.slots = slots;
        this.preloading = preloading;
        this.deviceInfo = deviceInfo;
        // True only when JsonCache holds no layout for this placement and orientation. A cached
        // layout is later used when a response carries none.
        this.dynamicLayout = !JsonCache.contains(placementName, deviceInfo.orientation);
    }

    /**
     * Wraps the JSON text as a UTF-8 encoded HTTP entity and throws if the JSON cannot be built.
     */
    StringEntity toEntity() throws JSONException, UnsupportedEncodingException {
        return new StringEntity(toJson().toString(), "UTF-8");
    }

    /**
     * Every section is rebuilt on each call, so the body reflects values at serialization time;
     * notifyFailure also calls this for logging.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user", userJson());
        json.put("device", deviceJson());
        json.put("meta", metaJson());
        json.put("placement", placementJson());
        json.put("preloading", preloading);
        json.put("app", appJson());
        json.put("dynamicConfVersion", DynamicConfig.getVersion());
        return json;
    }

    JSONObject userJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", deviceInfo.getAdvertisingId());
        json.put("geo", geoJson());
        json.put("yob", UserInfo.getYearOfBirth());
        json.put("gender", UserInfo.getGender());
        return json;
    }

    /**
     * Returns null when no location is known, and org.json then removes the geo key from the
     * enclosing object instead of writing a null.
     */
    JSONObject geoJson() throws JSONException {
        JSONObject json = new JSONObject();
        Location loc = deviceInfo.getLocation();
        json = loc == null ? null : json;

        if (loc != null) {
            json.put("lng", loc.getLongitude());
            json.put("lat", loc.getLatitude());
        }

        return json;
    }

    /**
     * Mixes live DeviceInfo values with fixed ones: os is always Android and devicetype is always
     * 1.
     */
    JSONObject deviceJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("dnt", deviceInfo.isLimitAdTracking());
        json.put("ua", deviceInfo.getUserAgent());
        json.put("geo", geoJson());
        json.put("carrier", carrierJson());
        json.put("language", deviceInfo.getLanguage());
        json.put("didsha1", deviceInfo.getHashedAdvertisingId());
        json.put("dpidsha1", null);
        json.put("make", deviceInfo.getManufacturer());
        json.put("model", deviceInfo.getModel());
        json.put("platform", deviceInfo.getOsName());
        json.put("os", "Android");
        json.put("osv", deviceInfo.getOsVersion());
        json.put("connectiontype", deviceInfo.getConnectionType());
        json.put("devicetype", 1);
        json.put("width", deviceInfo.getScreenWidth());
        json.put("height", deviceInfo.getScreenHeight());
        json.put("orientation", deviceInfo.getOrientation());
        return json;
    }

    /**
     * AdSdk.getInstance throws IllegalStateException when no SDK instance exists, which fails the
     * whole toJson call.
     */
    JSONObject metaJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sdkVersion", AdSdk.getSdkVersion());
        json.put("apiVersion", AdSdk.getApiVersion());
        json.put("sandbox", AdSdk.getInstance().isSandbox());
        json.put("mediationAdapter", AdSdk.getInstance().getMediationAdapter());
        return json;
    }

    JSONObject placementJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", placementName);
        json.put("slots", slots);
        json.put("dynamicLayout", dynamicLayout);
        return json;
    }

    JSONObject appJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("bundle", deviceInfo.getPackageName());
        json.put("version", deviceInfo.getAppVersion());
        return json;
    }

    JSONObject carrierJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("carrierName", deviceInfo.getNetworkOperator());
        json.put("isoCountryCode", deviceInfo.getSimCountry());
        json.put("mobileCountryCode", deviceInfo.getSimMcc());
        json.put("mobileNetworkCode", deviceInfo.getSimMnc());
        return json;
    }
}
