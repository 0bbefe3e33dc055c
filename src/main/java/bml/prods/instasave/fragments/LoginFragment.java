/*
 * Shows the OAuth authorize page in a WebView that is built in code and added under the inflated
 * layout's top-level LinearLayout, then reports the access token to the navigator. Cookies and
 * saved form data are cleared before the page loads, so no earlier session is reused.
 * LoginWebViewClient checks each page start. A URL under the redirect prefix is either an error,
 * which is tracked and restarts the login, or carries the token after its first '='. The shared
 * progressBar is shown on every page start and hidden on every page finish.
 */
package bml.prods.instasave.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import bml.prods.instasave.R;

public class LoginFragment extends BaseFragment {

    /**
     * Assigned in onCreateView before the WebView is created, because the web client toggles it
     * from the first page start onward.
     */
    private ProgressBar progressBar;

    /**
     * Fragment construction
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    protected String getScreenName() {
        return "FragmentLogin";
    }

    @Override
    public boolean isAutoNavigate() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);

        LinearLayout topLevel = (LinearLayout) view.findViewById(R.id.topLevel);
        // The font is applied before the WebView is added, so the recursive pass reaches only the
        // inflated children.
        app.getFontHelper().applyFontRecursive(topLevel);    //Style

        WebView webView = createWebView();

        topLevel.addView(webView);
        return view;
    }

    /**
     * This method will create the web view
     *
     * @return newly created web view
     */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView() {
        // On older platform versions CookieSyncManager must exist before CookieManager is used, so
        // it is created before any cookie call below.
        CookieSyncManager.createInstance(getActivity());
        WebView webView = new WebView(getActivity());
        webView.setTag("WebView");

        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        CookieManager.getInstance().removeAllCookie();
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LoginWebViewClient());

        // With form saving off and stored entries cleared, typed credentials stay out of the
        // WebView's form data.
        webView.getSettings().setSaveFormData(false);
        webView.clearFormData();

        // The page asks for a token response type, so the result comes back in the redirect URL
        // that onPageStarted inspects.
        webView.loadUrl("https://api.instagram.com/oauth/authorize/?client_id=YOUR_CLIENT_ID&redirect_uri=http://instagram.com&response_type=token");

        return webView;
    }

    /**
     * This class is responsible for handling Instagram's login callback. It extracts the access token
     * from the redirect. On an error it logs it and restarts the login
     */
    private class LoginWebViewClient extends WebViewClient {
        /**
         * Kept across page starts: a redirect URL with neither "error" nor "access_token" reports
         * whatever token the previous redirect left, which is null at first.
         */
        private String token;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);


            progressBar.setVisibility(View.VISIBLE);

            //Process token
            if (url.startsWith("http://instagram.com")) {

                // On error the token is cleared, the error is tracked, cookies are removed and the
                // authorize page is loaded again; onLoginResult below is still called, with null.
                if (url.contains("error")) {
                    token = null;
                    showError(url);

                    CookieManager.getInstance().removeAllCookie();
                    view.loadUrl("https://api.instagram.com/oauth/authorize/?client_id=YOUR_CLIENT_ID&redirect_uri=http://instagram.com&response_type=token");

                } else if (url.contains("access_token")) {
                    // Example: a redirect ending in "#access_token=abc123" splits into two parts
                    // and the token is "abc123". With nothing after the '=', split drops the
                    // trailing empty string, which leaves one part and a null token.
                    String[] parts = url.split("=");

                    //Get the access token
                    if (parts.length > 1) {
                        token = parts[1];
                    } else {
                        token = null;
                    }

                }

                // Called for every page start under the redirect prefix, whichever branch ran
                // above.
                navigator.onLoginResult(token);
            }
        }

        private void showError(String url) {
            // Drops the redirect prefix so only the rest of the URL, such as the error parameters,
            // is tracked.
            String desc = url.substring("http://instagram.com".length());

            app.getTracker().trackEvent("LoginError", desc, "FragmentLogin");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Pairs with the VISIBLE call in onPageStarted, so the spinner shows only while a page
            // loads.
            progressBar.setVisibility(View.GONE);
        }

    }
}
