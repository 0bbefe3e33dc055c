/*
 * Runs Instagram's OAuth sign-in inside a WebView and hands the token to the activity. getWebView
 * builds the view with JavaScript on, clears cookies and form data, attaches AuthWebViewClient and
 * opens the authorize page that returns a token in the redirect. As each page starts, the client
 * checks for the redirect address: an error is reported and sign-in restarts, while a token is cut
 * from the URL and passed to onAccessTokenRetrieved. The progress bar shows while a page loads.
 */
package bml.prods.instasave.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import bml.prods.instasave.Analytics;
import bml.prods.instasave.BaseActivity;
import bml.prods.instasave.R;
import bml.prods.instasave.TypefaceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FragmentLogin extends Fragment {

	private BaseActivity activity = null;

	private ProgressBar progressBar; 
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (BaseActivity)activity;
	}
	
	/**
	 * Cookies are removed before loading, so sign-in starts without an earlier session.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private WebView getWebView() {
		WebView webView = new WebView(activity);
		webView.setTag("WebView");
		
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		//reset session
		CookieManager.getInstance().removeAllCookie();
		
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new AuthWebViewClient());
		
		//clear the webview data
		webView.getSettings().setSaveFormData(false);
		webView.clearFormData();
		
		webView.loadUrl("https://api.instagram.com/oauth/authorize/?client_id=YOUR_CLIENT_ID&redirect_uri=http://instagram.com&response_type=token");
		
		return webView;
	}
	
	//listener that detects if accesstoken was aquired
	private class AuthWebViewClient extends WebViewClient {

		private String accessToken = null;
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Hides the bar that onPageStarted showed.
			progressBar.setVisibility(View.GONE);
		}
	
		/**
		 * True only for the redirect address itself or that address followed by '/', '#' or '?',
		 * so a URL that continues with another character, such as '.', does not match.
		 */
		private boolean isRedirectUrl(String url) {
			String redirect = "http://instagram.com";
			if(!url.startsWith(redirect))
				return false;
			if(url.length() == redirect.length())
				return true;
			char next = url.charAt(redirect.length());
			return next == '/' || next == '#' || next == '?';
		}
		
		private void reportError(String url) {
			// Sends whatever follows the redirect address, such as its query or fragment, as the
			// error description.
			String error = url.substring("http://instagram.com".length());
			Analytics.getGaTracker(activity).send(
					new HitBuilders.ExceptionBuilder().setDescription("LoginError@FragmentLogin: " + error)
					.setFatal(false).build());
		}
		
		@Override
		public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
			// activity is null after onDetach, so a redirect arriving later is ignored.
			if(isRedirectUrl(url) && activity != null) {
				
				if(url.contains("error")) {
					// On error the session is wiped and the authorize page reloaded, yet
					// onAccessTokenRetrieved below still runs, with null.
					accessToken = null;	
					reportError(url);
					CookieManager.getInstance().removeAllCookie();
					view.loadUrl("https://api.instagram.com/oauth/authorize/?client_id=YOUR_CLIENT_ID&redirect_uri=http://instagram.com&response_type=token");
				} else if(url.contains("access_token")) {
					view.stopLoading();
					// The token is the text between the first and second '='; for example
					// "#access_token=abc" gives "abc".
					String[] args = url.split("=");
					if(args.length > 1)
						accessToken = args[1];
					else
						accessToken = null;
				}		
				// Also runs for a redirect that has neither error nor token, passing the token
				// kept from an earlier redirect, or null.
				activity.onAccessTokenRetrieved(accessToken);				
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker t = Analytics.getGaTracker(activity);
		t.setScreenName("FragmentLogin");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_login,container,false);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar1);
		
		LinearLayout topLevel = (LinearLayout)view.findViewById(R.id.topLevel);
		TypefaceManager.getInstance(activity).setTypeface(topLevel);
		topLevel.addView(getWebView());

		return view;
	}		
	
	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}
	
}
