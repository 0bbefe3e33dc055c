/*
 * Stores IGResponse objects in SharedPreferences as codec strings under caller-chosen keys, with
 * the time each was stored. On construction it either clears the HTTP-keyed entries, when
 * IGResponse's serial version has increased, or drops entries older than two days. get and put
 * swallow codec failures, returning null or skipping the store.
 */
package bml.prods.instasave.rest.cache;

import android.content.SharedPreferences;

import bml.prods.instasave.model.IGResponse;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class ResponseCache {

	private SharedPreferences prefs;
	private Codec codec;

	public ResponseCache(SharedPreferences prefs, Codec codec) {
		this.prefs = prefs;
		this.codec = codec;

		//flush the cache to avoid deserialization errors
		long lastSerialUid = prefs.getLong("lastSerialVersionUID", 0);
		// The stored value defaults to 0, so the first run also clears; the new id is recorded so
		// later runs take the stale-eviction path instead.
		if (IGResponse.serialVersionUID > lastSerialUid) {
			clearHttpEntries();
			prefs.edit().putLong("lastSerialVersionUID", IGResponse.serialVersionUID).apply();
		} else {
			evictStale();
		}
	}

	public IGResponse get(String key) {
		if (key != null) {
			String responseString = prefs.getString(key, null);
			if (responseString != null) {
				try {
					CacheEntry entry = codec.deserialize(responseString);
					return entry.response;
				} catch (Exception ignore) {
				}
			}
		}
		return null;
	}

	public void put(String key, IGResponse response) {
		if (key != null && response != null) {
			CacheEntry data = new CacheEntry(response, System.currentTimeMillis());
			String toStore;
			try {
				toStore = codec.serialize(data);
			} catch (Exception e) {
				return; //invalid entry
			}
			prefs.edit().putString(key, toStore).apply();
		}
	}

	public void clearHttpEntries() {
		SharedPreferences.Editor editor = prefs.edit();
		Set<String> allKeys = prefs.getAll().keySet();
		for (String key : allKeys) {
			// Only keys containing "http" are removed, so lastSerialVersionUID survives.
			if (key.contains("http")) {
				editor.remove(key);
			}
		}
		editor.apply();
	}

	public void evictStale() {
		long now = System.currentTimeMillis();
		Set<? extends Map.Entry<String, ?>> entries = prefs.getAll().entrySet();
		ArrayList<String> keysToRemove = new ArrayList<>();

		//this is costly! all entries get deserialized!
		for (Map.Entry<String, ?> entry : entries) {
			// Only string values are decoded, so the long lastSerialVersionUID is skipped; any
			// string that fails to decode is removed as well.
			if (entry.getValue() instanceof String) {
				CacheEntry cacheEntry;
				try {
					cacheEntry = codec.deserialize((String) entry.getValue());
				} catch (Exception e) {
					keysToRemove.add(entry.getKey());
					continue;
				}
				// entries older than two days are dropped
				if (now >= (cacheEntry.timestamp + 172800000L)) {
					keysToRemove.add(entry.getKey());
				}
			}
		}
		// Removals are collected during the scan and applied in one batch afterwards.
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : keysToRemove) {
			editor.remove(key);
		}
		keysToRemove.clear();
		editor.apply();
	}
}
