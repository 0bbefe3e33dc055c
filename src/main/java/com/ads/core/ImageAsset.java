/*
 * Reads an image's url, width and height from JSON, defaulting to "", 0 and 0 when the object is
 * null. hasUrl reports whether the url is non-empty.
 */
package com.ads.core;

import android.text.TextUtils;

import org.json.JSONObject;

class ImageAsset {

    private String url = "";
    private int width = 0;
    private int height = 0;

    ImageAsset(JSONObject jsonImage) {
        if (jsonImage != null) {
            this.url = jsonImage.optString("url");
            this.width = jsonImage.optInt("width");
            this.height = jsonImage.optInt("height");
        }
    }

    public String getUrl() {
        return url;
    }

    public boolean hasUrl() {
        return !TextUtils.isEmpty(this.url);
    }
}
