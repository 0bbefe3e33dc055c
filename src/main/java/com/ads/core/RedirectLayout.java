/*
 * Full-screen layout that sends a URL to another app or shows it in a WebView over a centred
 * spinner. handleUrl makes the choice, starting an external activity and calling close() when the
 * URL qualifies. Subclasses decide what close() does. Links followed inside the web view pass
 * through the same check. A page load error hands the failing URL to the system and closes. The
 * back key also closes instead of navigating the web view.
 */
package com.ads.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ads.core.logging.Logger;

abstract class RedirectLayout extends RelativeLayout implements View.OnKeyListener{
	WebView webView;
	ProgressBar progressBar;

	public RedirectLayout(Context context, String url) {
		super(context);

        // When the URL is handed to another app, close() has already run and the layout stays
        // empty.
        if (handleUrl(url)){
            /*not open webView*/
        } else {
            webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);

            //Adds listener to webView
            webView.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    super.shouldOverrideUrlLoading(view, url);
                    // True cancels the web view's own load because another app took the URL; false
                    // lets the page load in place.
                    return handleUrl(url);
                }

                @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    try {
                        // If no app can take the failing URL, the exception is logged and the
                        // layout stays open.
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl)));
                        close();
                    } catch (Exception ex) {
                        Logger.log(Logger.Level.ERROR, "Could not start redirect Activity", "RedirectFragment", ex, "URL", failingUrl );
                    }
                }
            });
            webView.loadUrl(url);

            progressBar = new ProgressBar(context,null,  android.R.attr.progressBarStyleLarge);
            progressBar.setVisibility(View.VISIBLE);
            // A 60 dp square spinner is centred; the web view is added after it and therefore
            // draws on top.
            LayoutParams params = new LayoutParams(AdUtils.dpToPx(60, context), AdUtils.dpToPx(60, context));
            params.addRule(CENTER_IN_PARENT);
            setBackgroundColor(Color.WHITE);

            addView(progressBar, params);
            addView(webView);

            setContentDescription("RedirectLayout");
            // The web view takes focus so its key listener receives the back key.
            webView.setFocusableInTouchMode(true);
            webView.requestFocus();
            webView.setOnKeyListener(this);
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

        }

	}
	
	abstract void close();
	
	@Override 
	public boolean onKey(View v, int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Consuming the back key keeps the web view from handling it; errors from close are
	    	// ignored.
	    	try { close(); } catch (Exception ex) {/*ignore*/}
	    	return true;
	    }
	    return false;
	}

	boolean handleUrl(String url) {
		if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Only store links and non-web schemes leave the app, and only when some activity can
            // handle the intent.
            if (AdUtils.shouldOpenExternally(url) && AdUtils.canHandleIntent(getContext(),intent)){            
                getContext().startActivity(intent);
                close();
                return true;
            } 
		} 

		return false;
	}

}
