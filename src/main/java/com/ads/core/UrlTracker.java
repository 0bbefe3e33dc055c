/*
 * Runnable that requests each URL in a list, retrying those whose request failed for up to
 * maxAttempts passes (two by default). Completed URLs are removed from the caller's list, and
 * passes stop early once it is empty.
 */
package com.ads.core;

import com.ads.core.logging.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

//Executes the url
public class UrlTracker implements Runnable {

	List<String> urls;
	int maxAttempts = 1;

	//UrlTracker(urls)
	public UrlTracker(List<String> urls) {
		this(urls,2);
	}
	
	public UrlTracker(List<String> urls, int maxAttempts) {
		this.urls = urls;
		this.maxAttempts = maxAttempts;
	}
	
	public void run() {
		if (urls != null) {
			for (int attempt = 0; attempt < maxAttempts; attempt++) {
                // Removals happen under the list's own lock, matching other code that synchronizes
                // on it.
                synchronized (urls) {
                    Iterator<String> i = urls.iterator();
                    while (i.hasNext()) {
                        String url = i.next();
                        if (trackUrl(url)) i.remove();
                    }
                }
				if (urls.isEmpty()) break;
			}
		}
        // The reference is dropped, so running the tracker again does nothing.
        urls = null;
	}

	//call every url one time; false only when the request itself failed, so the url is retried
	boolean trackUrl(String url) {		
		boolean tracked = true;
		try {            
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			try {
				con.connect();
				int code = con.getResponseCode();
				// An HTTP error status is logged but still counts as tracked, so it is not
				// retried.
				if (code >= 400) {
					Exception ex = new Exception("Server Response : " + code);
					logError(ex, url);
				}
			} catch (Exception ex) {
				tracked = false;
				logError(ex, url);
			} finally {
				con.disconnect();
			}
		} catch (Exception ex) {
			// A malformed URL fails here, outside the inner catch, so it also returns true and is
			// not retried.
			logError(ex, url);
		}
		return tracked;
	}
	//logs error on every unsuccessfull attempt
	void logError(Exception ex, String url) {
		Logger.log(true, Logger.Level.ERROR, "Couldn't track url","TrackerThread", ex , "URL", url);
	}
}
