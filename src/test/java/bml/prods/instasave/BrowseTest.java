/*
 * Browsing tests run against the API server with a logged-in token. The first loads the feed,
 * scrolls to its last item to pull the next page, then switches to the own and liked grids. The
 * second loads two grids, stops the server, and checks that the feed still reopens from the cache
 * while a refresh fails with the connection toast.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.GridView;

import bml.prods.instasave.model.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The feed, own and liked grids fill from the API, page on scrolling, refresh past the
 * cache and reopen from it.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTestBase {

    @Test
    public void gridsFillFromTheServerAndPageOnScrolling() {
        ConcreteBaseActivity activity = launch("alice-token");
        GridView feed = loadedGrid(activity);
        // the grid loads pages until the screen is full and a little more
        assertEquals(20, feed.getCount());
        assertEquals("408", ((Media) feed.getItemAtPosition(0)).getMediaId());

        // Selecting the last of the 20 items reaches the end of the grid, which makes it ask for
        // the next page; a count of 22 means two more items arrived.
        feed.setSelection(19);
        until(() -> feed.getCount() == 22 && loaded(page(activity)));
        assertEquals("101", ((Media) feed.getItemAtPosition(21)).getMediaId());

        activity.findViewById(R.id.buttonOwn).performClick();
        GridView own = loadedGrid(activity);
        assertEquals(6, own.getCount());
        for (int i = 0; i < own.getCount(); i++) {
            assertEquals("alice", ((Media) own.getItemAtPosition(i)).getUser().getUsername());
        }

        activity.findViewById(R.id.buttonLiked).performClick();
        assertEquals(7, loadedGrid(activity).getCount());
    }

    @Test
    public void reopenedGridComesFromTheCacheAndRefreshGoesPastIt() {
        ConcreteBaseActivity activity = launch("alice-token");
        loadedGrid(activity);
        activity.findViewById(R.id.buttonOwn).performClick();
        loadedGrid(activity);
        // From here every request fails, so anything the grid shows must come from the cache.
        server.stop();

        activity.findViewById(R.id.buttonFeed).performClick();
        assertEquals(20, loadedGrid(activity).getCount());
        // The absence of a toast shows that the reopened feed made no failing request.
        assertEquals(null, ShadowToast.getLatestToast());

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.instagram_bad_connection), ShadowToast.getTextOfLatestToast());
    }
}
