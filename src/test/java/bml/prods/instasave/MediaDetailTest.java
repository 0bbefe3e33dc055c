/*
 * Opens the detail page by calling the grid's long-click listener on its second item, then waits
 * until the detail fragment shows the owner's name and checks the caption. It then taps the header
 * and waits for the profile fragment to show the full name.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;

import bml.prods.instasave.fragments.MediaViewFragment;
import bml.prods.instasave.fragments.UserProfileFragment;
import bml.prods.instasave.model.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A long tap on an image opens it with its caption and its owner's header, whose tap opens
 * the owner's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDetailTest extends AppTestBase {

    @Test
    public void longTapOpensTheImageWithCaptionAndOwner() {
        ConcreteBaseActivity activity = launch("alice-token");
        GridView grid = loadedGrid(activity);
        Media media = (Media) grid.getItemAtPosition(1);
        assertEquals("407", media.getMediaId());
        // The listener is invoked by hand with the child view, its position and its id, as a real
        // long press would pass them.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);

        until(() -> page(activity) instanceof MediaViewFragment && text(activity, R.id.textViewUsername).equals("dave"));
        assertEquals("Coffee cart #coffee", text(activity, R.id.textViewCaption));

        activity.findViewById(R.id.topLevel).performClick();
        until(() -> page(activity) instanceof UserProfileFragment && text(activity, R.id.textViewFullname).equals("Dave Davis"));
    }
}
