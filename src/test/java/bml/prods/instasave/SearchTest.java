package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import bml.prods.instasave.fragments.SearchFragment;
import bml.prods.instasave.fragments.UserProfileFragment;
import bml.prods.instasave.model.Media;
import bml.prods.instasave.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The search page's tag search and user search; a found user opens the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

    @Test
    public void tagSearchUserSearchAndProfile() {
        ConcreteBaseActivity activity = launch("alice-token");
        activity.findViewById(R.id.buttonPopular).performClick();
        until(() -> page(activity) instanceof SearchFragment && page(activity).getView() != null);
        ViewPager pager = page(activity).getView().findViewById(R.id.pager);
        GridView photos = pager.findViewById(R.id.gridView1);
        until(() -> photos.getCount() > 0 && loaded(pager));

        // only a single word is searched
        search(activity, "snowy peaks");
        assertNull(shadowOf(app).peekNextStartedService());
        search(activity, "mountains");
        until(() -> photos.getCount() == 4);
        for (int i = 0; i < photos.getCount(); i++) {
            assertEquals("bob", ((Media) photos.getItemAtPosition(i)).getUser().getUsername());
        }

        pager.setCurrentItem(1);
        until(() -> pager.findViewById(R.id.listView) != null);
        ListView people = pager.findViewById(R.id.listView);
        search(activity, "dav");
        until(() -> people.getCount() == 1);
        assertEquals("dave", ((User) people.getItemAtPosition(0)).getUsername());

        until(() -> people.getChildCount() == 1);
        people.performItemClick(people.getChildAt(0), 0, 0);
        until(() -> page(activity) instanceof UserProfileFragment
                && text(activity, R.id.textViewBio).equals("Street food photographer.")
                && ((GridView) page(activity).getView().findViewById(R.id.gridView1)).getCount() == 8);
        assertEquals("dave", text(activity, R.id.textViewUsername));
        assertEquals("Dave Davis", text(activity, R.id.textViewFullname));
    }

    /** Types the query into the action bar's search view and submits it. */
    private void search(ConcreteBaseActivity activity, String query) {
        View decor = activity.getWindow().getDecorView();
        decor.findViewById(R.id.action_search).performClick();
        until(() -> findByClass(decor, SearchView.class) != null);
        findByClass(decor, SearchView.class).setQuery(query, true);
    }
}
