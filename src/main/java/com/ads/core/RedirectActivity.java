/*
 * Shows a RedirectLayout for the URL passed in the "URL" intent extra and finishes at once when
 * that extra is missing or empty; closing the layout finishes the activity.
 */
package com.ads.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

public class RedirectActivity extends Activity {

	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);

		String url = "";
		try { url = getIntent().getStringExtra("URL"); } catch (Exception ex) {/*ignore*/}

		if(TextUtils.isEmpty(url)) {
			finish();
		} else {
			RedirectLayout layout = new RedirectLayout(this, url) {
				@Override void close() {
					finish();
				}
			};
			setContentView(layout);
		}
	}


	
}
