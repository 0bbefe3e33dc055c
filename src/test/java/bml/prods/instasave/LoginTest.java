/*
 * Login tests that skip the real sign-in page. Each launches logged out, takes the WebView from
 * the login fragment by its tag, and feeds a redirect URL straight to its WebViewClient, then
 * checks the stored token and the page shown.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import bml.prods.instasave.fragments.LoginFragment;
import bml.prods.instasave.fragments.PhotoListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The OAuth redirect in the login WebView stores the token and opens the feed; an error
 * redirect stays on the login page.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void tokenRedirectStoresTheTokenAndOpensTheFeed() {
        ConcreteBaseActivity activity = launch(null);
        // The token travels in the URL fragment after #.
        redirect(activity, "http://instagram.com#access_token=alice-token");

        assertEquals("alice-token", app.getAccessToken());
        assertTrue(page(activity) instanceof PhotoListFragment);
        assertEquals(20, loadedGrid(activity).getCount());
    }

    @Test
    public void errorRedirectStaysOnTheLoginPage() {
        ConcreteBaseActivity activity = launch(null);
        // An error redirect carries error and error_reason in the query instead.
        redirect(activity, "http://instagram.com?error_reason=user_denied&error=access_denied");

        assertNull(app.getAccessToken());
        assertTrue(page(activity) instanceof LoginFragment);
        assertEquals(app.getString(R.string.instagram_login_error), ShadowToast.getTextOfLatestToast());
    }

    private void redirect(ConcreteBaseActivity activity, String url) {
        WebView webView = page(activity).getView().findViewWithTag("WebView");
        // onPageStarted is called directly, since Robolectric's WebView loads no pages; idling
        // afterwards runs the main-looper work that follows.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
