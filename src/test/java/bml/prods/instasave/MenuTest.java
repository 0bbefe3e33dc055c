/*
 * Menu tests driven through Robolectric's shadow activity: menu items are clicked by id, started
 * activities are read back as intents, and dialogs are taken from the latest one shown. The
 * preferences test builds the started PreferencesActivity itself and changes its list values,
 * checking the still-open grid after each change. The menu-key test sets a fixed build brand and
 * uses a subclass that records openOptionsMenu instead of opening a menu.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.widget.GridView;

import bml.prods.instasave.fragments.LoginFragment;
import bml.prods.instasave.model.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * The main menu's Preferences, About and Logout, the PRO page, and the LG menu key.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestBase {

    @Test
    public void preferencesRefilterAndResizeTheOpenGrid() {
        ConcreteBaseActivity activity = launch("alice-token");
        GridView grid = loadedGrid(activity);
        assertEquals(20, grid.getCount());
        assertEquals(3, grid.getNumColumns());

        shadowOf(activity).clickMenuItem(R.id.action_preferences);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not start the activity from the intent, so the test builds it from that
        // intent in the same application, where it edits the same preferences.
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        ListPreference filter = (ListPreference) preferences.findPreference("pref_filter");
        ListPreference gridSize = (ListPreference) preferences.findPreference("pref_grid_size");
        // Only the folder style's starting value is checked here; the test never changes it.
        assertEquals("1", ((ListPreference) preferences.findPreference("pref_folder_style")).getValue());

        // setValue saves at once and the grid refilters without any looper idle: of the 20 items,
        // 4 are videos and 16 are images.
        filter.setValue("videos");
        GridView videos = activity.findViewById(R.id.gridView1);
        assertEquals(4, videos.getCount());
        for (int i = 0; i < videos.getCount(); i++) {
            assertTrue(((Media) videos.getItemAtPosition(i)).isVideo());
        }
        filter.setValue("images");
        assertEquals(16, ((GridView) activity.findViewById(R.id.gridView1)).getCount());
        filter.setValue("all");
        assertEquals(20, ((GridView) activity.findViewById(R.id.gridView1)).getCount());

        // Unlike the filter, the new column count shows only after the main looper is idled.
        gridSize.setValue("5");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, ((GridView) activity.findViewById(R.id.gridView1)).getNumColumns());
    }

    @Test
    public void aboutShowsTheVersionAndRateOpensTheStore() {
        ConcreteBaseActivity activity = launch("alice-token");
        shadowOf(activity).clickMenuItem(R.id.action_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_name), shadowOf(about).getTitle().toString());
        // The message is the about_dialog string formatted with the version name, "1.0" in this
        // build.
        assertEquals(String.format(app.getString(R.string.about_dialog), "1.0"), shadowOf(about).getMessage().toString());

        // The negative button opens the store page for this app and marks it as rated in the app
        // preferences.
        about.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // This is the free edition's package, unlike the .pro package that the Buy button opens
        // below.
        assertEquals("market://details?id=bml.prods.instasave", store.getDataString());
        assertTrue(app.getPreferences().getBoolean("rated", false));
    }

    @Test
    public void logoutForgetsTheTokenAndShowsTheLoginPage() {
        ConcreteBaseActivity activity = launch("alice-token");
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(app.getAccessToken());
        assertEquals(app.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
        assertTrue(page(activity) instanceof LoginFragment);
    }

    @Test
    public void proPageBuyOpensThePaidEditionsStorePage() {
        ConcreteBaseActivity activity = launch("alice-token");
        activity.findViewById(R.id.buttonPro).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof ProFragment);
        // The PRO tab button stays selected while its page is showing.
        assertTrue(activity.findViewById(R.id.buttonPro).isSelected());

        activity.findViewById(R.id.buttonBuy).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=bml.prods.instasave.pro", store.getDataString());
    }

    @Test
    public void lgMenuKeyOpensTheMenuOnRelease() {
        // The build brand decides whether the menu key gets the special handling; only this test
        // sets it.
        ShadowBuild.setBrand("LGE");
        MenuKeyActivity activity = Robolectric.buildActivity(MenuKeyActivity.class).setup().get();

        // Key down is consumed without opening the menu; the menu opens only on key up.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.menuOpened);
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertTrue(activity.menuOpened);
    }

    /** The launcher activity, noting when the options menu is opened. */
    public static class MenuKeyActivity extends ConcreteBaseActivity {
        /**
         * Set by the overridden openOptionsMenu, which replaces the real menu opening so that the
         * test can observe the call.
         */
        boolean menuOpened;

        @Override
        public void openOptionsMenu() {
            menuOpened = true;
        }
    }
}
