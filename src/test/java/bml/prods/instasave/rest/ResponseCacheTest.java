package bml.prods.instasave.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import bml.prods.instasave.AppTestBase;
import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.rest.cache.Base64Codec;
import bml.prods.instasave.rest.cache.CacheEntry;
import bml.prods.instasave.rest.cache.ResponseCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The response cache's rules when it is built: stale and broken entries go; a newer response
 * class flushes the URL-keyed entries.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseCacheTest extends AppTestBase {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cache", Context.MODE_PRIVATE);
    private final Base64Codec codec = new Base64Codec();

    @Test
    public void buildingDropsStaleAndBrokenEntries() throws Exception {
        long now = System.currentTimeMillis();
        prefs.edit()
                .putLong("lastSerialVersionUID", IGResponse.serialVersionUID)
                .putString("fresh", codec.serialize(new CacheEntry(new IGResponse(), now - 47 * 3600 * 1000L)))
                .putString("stale", codec.serialize(new CacheEntry(new IGResponse(), now - 48 * 3600 * 1000L)))
                .putString("broken", "not an entry")
                .commit();

        ResponseCache cache = new ResponseCache(prefs, codec);

        assertNotNull(cache.get("fresh"));
        assertFalse(prefs.contains("stale"));
        assertFalse(prefs.contains("broken"));
    }

    @Test
    public void newerResponseClassFlushesUrlKeyedEntries() throws Exception {
        String entry = codec.serialize(new CacheEntry(new IGResponse(), System.currentTimeMillis()));
        prefs.edit().putString("https://api.instagram.com/v1/users/self/feed", entry).putString("GET_FEEDnullnull", entry).commit();

        new ResponseCache(prefs, codec);

        assertFalse(prefs.contains("https://api.instagram.com/v1/users/self/feed"));
        assertTrue(prefs.contains("GET_FEEDnullnull"));
        assertEquals(IGResponse.serialVersionUID, prefs.getLong("lastSerialVersionUID", 0));
    }
}
