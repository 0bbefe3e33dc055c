/*
 * Error tests: each launches with a token, waits for a toast or for the login page, then checks
 * the toast text and whether the token survived.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bml.prods.instasave.fragments.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * API and connection errors.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorsTest extends AppTestBase {

    @Test
    public void unknownTokenLogsOut() {
        ConcreteBaseActivity activity = launch("stolen-token");
        // The server does not know this token, and the app responds by clearing it and returning
        // to the login page.
        until(() -> page(activity) instanceof LoginFragment);

        assertNull(app.getAccessToken());
        assertEquals(app.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stoppedServerGivesTheBadConnectionToast() {
        server.stop();
        launch("alice-token");
        until(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.instagram_bad_connection), ShadowToast.getTextOfLatestToast());
        // A connection failure keeps the token, unlike the unknown-token case.
        assertEquals("alice-token", app.getAccessToken());
    }

    @Test
    public void privateAccountGivesItsOwnMessage() {
        ConcreteBaseActivity activity = launch("alice-token");
        // The server answers for this user id with the private-account error; the token stays, so
        // this error is not treated as a logout.
        activity.showUserInfo("3");
        until(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.instagram_private_account), ShadowToast.getTextOfLatestToast());
        assertTrue(app.getAccessToken() != null);
    }
}
