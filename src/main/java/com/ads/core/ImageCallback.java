/*
 * Receives either a loaded bitmap with its url or an error message.
 */
package com.ads.core;

import android.graphics.Bitmap;

interface ImageCallback {

    void onLoaded(String url, Bitmap image);

    void onError(String message);
}
