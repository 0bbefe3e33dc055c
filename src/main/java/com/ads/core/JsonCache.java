/*
 * Process-wide cache of JSON objects keyed by placement and provider, matched case-insensitively
 * through an upper-cased "PLACEMENT_PROVIDER" key. Entries are held by soft references, so the
 * garbage collector may clear them under memory pressure. After that, get returns null and
 * contains returns false even though the key is still there. Calls with a null placement or
 * provider store nothing and find nothing.
 */
package com.ads.core;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.json.JSONObject;

public class JsonCache {

    private static HashMap<String, SoftReference<JSONObject>> cache = new HashMap<String, SoftReference<JSONObject>>();

    public static void put(String placementId, String adProviderName, JSONObject json) {
        if (placementId != null && adProviderName != null) {
            placementId = placementId.toUpperCase();
            adProviderName = adProviderName.toUpperCase();
            cache.put(placementId + "_" + adProviderName, new SoftReference<JSONObject>(json));
        }
    }

    public static JSONObject get(String placementId, String adProviderName) {
        JSONObject result = null;
        if (placementId != null && adProviderName != null) {
            placementId = placementId.toUpperCase();
            adProviderName = adProviderName.toUpperCase();

            String key = placementId + "_" + adProviderName;
            if (cache.get(key) != null) {
                result = cache.get(key).get();
            }
        }
        return result;
    }

    public static boolean contains(String placementId, String adProviderName) {
        boolean result = false;
        if (placementId != null && adProviderName != null) {
            placementId = placementId.toUpperCase();
            adProviderName = adProviderName.toUpperCase();

            String key = placementId + "_" + adProviderName;
            // True only if the key exists and its referent has not been cleared.
            result = cache.containsKey(key) && cache.get(key) != null && cache.get(key).get() != null;
        }
        return result;
    }
}
