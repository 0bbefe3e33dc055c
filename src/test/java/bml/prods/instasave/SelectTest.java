package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import bml.prods.instasave.fragments.PhotoListFragment;
import bml.prods.instasave.model.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A tap toggles an item, Select all marks the images only, Select none clears, and a tap
 * on a video opens the PRO page; after more than five starts the first tap shows the long-touch
 * help.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectTest extends AppTestBase {

    @Test
    public void tapTogglesAndSelectAllMarksImagesOnly() {
        ConcreteBaseActivity activity = launch("alice-token");
        GridView grid = loadedGrid(activity);

        tap(grid, 0);
        assertEquals(View.VISIBLE, overlay(grid, 0));
        tap(grid, 0);
        assertEquals(View.INVISIBLE, overlay(grid, 0));

        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        assertTrue(((Media) grid.getItemAtPosition(3)).isVideo());
        for (int i = 0; i < grid.getChildCount(); i++) {
            boolean image = ((Media) grid.getItemAtPosition(i)).isImage();
            assertEquals(image ? View.VISIBLE : View.INVISIBLE, overlay(grid, i));
        }

        shadowOf(activity).clickMenuItem(R.id.action_select_none);
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertEquals(View.INVISIBLE, overlay(grid, i));
        }
    }

    @Test
    public void tapOnAVideoOpensTheProPage() {
        ConcreteBaseActivity activity = launch("alice-token");
        tap(loadedGrid(activity), 3);
        until(() -> page(activity) instanceof ProFragment);
    }

    @Test
    public void filteredGridActsOnTheTappedItem() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_filter", "images").commit();
        ConcreteBaseActivity activity = launch("alice-token");
        GridView grid = loadedGrid(activity);
        // the feed's fourth item is a video, which the filter hides
        assertEquals("404", ((Media) grid.getItemAtPosition(3)).getMediaId());

        tap(grid, 3);
        assertEquals(View.VISIBLE, overlay(grid, 3));
        assertTrue(page(activity) instanceof PhotoListFragment);
    }

    @Test
    public void longTouchHelpShowsOnceAfterMoreThanFiveStarts() {
        app.getPreferences().edit().putInt("startUps", 5).commit();
        ConcreteBaseActivity activity = launch("alice-token");
        GridView grid = loadedGrid(activity);
        tap(grid, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        app.getPreferences().edit().putInt("startUps", 6).commit();
        tap(grid, 1);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.long_touch_help), shadowOf(help).getMessage().toString());
        help.dismiss();

        tap(grid, 2);
        assertEquals(help, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static int overlay(GridView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.grid_item_selected).getVisibility();
    }
}
