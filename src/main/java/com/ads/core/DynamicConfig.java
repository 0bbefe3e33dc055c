/*
 * Keeps a server-supplied configuration in shared preferences and serves it from a flattened
 * in-memory map. init must run first, because loadConfig and updateConfig both use the preferences
 * it opens. Stored JSON such as {"VERSION":3,"banner":{"frequency":"7"}} loads as VERSION="3" and
 * BANNER_FREQUENCY="7". getString("banner", FREQUENCY) and getInt look those up, and ConfigKey
 * supplies built-in fallbacks.
 */
package com.ads.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import com.ads.core.logging.Logger;

public class DynamicConfig {

    /**
     * Flat map from upper-cased "REGISTRY_KEY" names to string values; loadConfig rebuilds it from
     * scratch.
     */
    protected static HashMap<String, String> values = new HashMap<String, String>();

    private static SharedPreferences prefs;

    /**
     * Opens the stored configuration in the context's preferences and loads it. AdSdk calls this
     * before any update.
     */
    static void init(Context context) {
        prefs = context.getSharedPreferences("DynamicConfig", Context.MODE_PRIVATE);
        loadConfig();
    }

    protected static void loadConfig() {

        if (values != null) {
            values.clear();
            values = null;
        }

        values = new HashMap<String, String>();

        try {
            // With nothing stored, the empty string is not valid JSON, so parsing throws, the map
            // stays empty and getVersion returns 0.
            JSONObject json = new JSONObject(prefs.getString("DynamicConf", ""));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equalsIgnoreCase("VERSION")) {
                    values.put("VERSION", json.optString(key));
                    continue;
                }

                try {    //    Entries that are not JSON objects are skipped
                    JSONObject jObject = json.optJSONObject(key);
                    Iterator<String> registryKeys = jObject.keys();
                    while (registryKeys.hasNext()) {
                        String registryKey = registryKeys.next();
                        // If one registry fails partway through, the entries already added from it
                        // stay in the map.
                        values.put((key.toUpperCase() + "_" + registryKey.toUpperCase()), jObject.getString(registryKey));
                    }

                } catch(Exception e){

                }
            }
        } catch (Exception e) {

        }

    }

    public static boolean updateConfig(AdResponse response) {

        if (response != null) {
            JSONObject config = response.getDynamicConfiguration();

            // Only a strictly higher VERSION replaces the stored config; a missing VERSION reads
            // as -1 and is ignored.
            if (config != null && config.optInt("VERSION", -1) > getVersion()) {

                boolean success = prefs.edit().putString("DynamicConf", config.toString()).commit();

                if (success) {
                    loadConfig();
                }

                // Returns true whenever a newer version arrived, even if the commit failed and the
                // old values stayed loaded.
                return true;
            }
        }

        return false;
    }

    public static int getVersion() {
        int version = 0;

        try {
            version = Integer.parseInt(values.get("VERSION"));
        } catch (Exception e) {
        }

        return version;
    }

    public static String getString(String registry, DynamicConfig.ConfigKey key) {
        String value;
        try {
            value = values.containsKey(registry.toUpperCase() + "_" + key.name().toUpperCase()) ? values.get(registry.toUpperCase() + "_" + key.name().toUpperCase()) : null;
        } catch (Exception e) {
            value = null;
        }
        return value;
    }

    public static int getInt(String registry, DynamicConfig.ConfigKey key) {
        int value;
        try {
            // A missing key, a null registry or a non-numeric value all give -1.
            value = values.containsKey(registry.toUpperCase() + "_" + key.name().toUpperCase()) ? Integer.parseInt(values.get(registry.toUpperCase() + "_" + key.name().toUpperCase())) : -1;
        } catch (Exception e) {
            value = -1;
        }
        return value;
    }

    public static int getIntOrDefault(String registry, DynamicConfig.ConfigKey key, int def) {
        int value = getInt(registry, key);
        // A stored -1 is treated as missing too. With nothing stored, getIntOrDefault("banner",
        // FREQUENCY, -1) returns the built-in 5, while passing 3 as def returns 3.
        if (value == -1) {
            return (def == -1 ? getDefaultInt(key) : def);
        }
        else {
            return value;
        }
    }

    public static String getDefaultString(DynamicConfig.ConfigKey key) {
        return key.getValue();
    }

    public static int getDefaultInt(DynamicConfig.ConfigKey key) {
        int value;
        try {
            // Non-numeric defaults, such as the LOGGER level name, give -1.
            value = Integer.parseInt(key.getValue());
        } catch (Exception e){
            value = -1;
        }
        return value;
    }

    public enum ConfigKey {
        LOGGER(Logger.Level.ERROR.name())
        , MAX_BUFFER("4")
        , MIN_BUFFER("1")
        , DECREASE("1")
        , FIRST("1")
        , FREQUENCY("5")
        , VISIBILITY_PERCENTAGE("100")
        , VISIBILITY_MIN_TIME("1000")
        ;

        private final String value;

        ConfigKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
