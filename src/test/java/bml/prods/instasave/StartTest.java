package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import bml.prods.instasave.fragments.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher activity starts; without a stored token it shows the login page above the
 * five-button low bar.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startWithoutTokenShowsLoginAndLowBar() {
        ConcreteBaseActivity activity = launch(null);

        assertTrue(page(activity) instanceof LoginFragment);
        int[] buttons = {R.id.buttonFeed, R.id.buttonPopular, R.id.buttonOwn, R.id.buttonLiked, R.id.buttonPro};
        for (int id : buttons) {
            View button = activity.findViewById(id);
            assertNotNull(button);
            assertEquals(View.VISIBLE, button.getVisibility());
        }
    }
}
