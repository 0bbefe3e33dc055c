/*
 * Downloads one image on a background thread and decodes it to fit the screen. decodeImage fetches
 * the bytes and reads only the dimensions first. It picks a power-of-two sample size from the
 * width and doubles it until the decoded bitmap is estimated at 2 MiB or less, then scales down
 * anything still wider than maxDimension. The result is a Bitmap or an error String, which
 * onPostExecute turns into one listener call on the main thread.
 */
package com.ads.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Loads an image using an AsyncTask
 */
class ImageLoadTask extends AsyncTask<String, Void, Object> {

    /**
     * Interface to be implemented to get the result of the request
     */
    public interface ImageLoadListener {
        void onImageLoaded(String url, Bitmap bitmap);

        void onImageError(String url, String message);
    }

    /**
     * Smaller side of the screen in pixels, computed once when the class loads; for example 720 on
     * a 720x1280 display.
     */
    protected static final int maxDimension;

    static {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        maxDimension = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * The listener notified by the result of the download operation
     */
    protected ImageLoadListener listener = null;

    /**
     * The weblink for the associated image
     */
    protected String url = null;

    /**
     * Constructs a new instance of ImageLoadTask.
     *
     * @param listener The listener to be notified by the result of the download operation
     */
    public ImageLoadTask(ImageLoadListener listener) {
        this.listener = listener;
    }

    protected Object decodeImage(String... urls) {
        Object result = null;
        // Only the first url is used; it is kept so onPostExecute can report it.
        url = urls[0];
        if (TextUtils.isEmpty(url)) {
            result = "Could not load empty url.";

        } else {
            try {
                HttpClient httpclient = HttpClientFactory.createHttpClient();
                HttpGet httpget = new HttpGet();
                httpget.setURI(new URI(url));

                HttpResponse response = httpclient.execute(httpget);
                HttpEntity entity = response.getEntity();

                // An empty body becomes an exception whose message is the result; an unknown
                // length (-1) still goes ahead.
                if (entity.getContentLength() == 0) {
                    httpclient.getConnectionManager().shutdown();
                    throw new UnsupportedOperationException(response.getStatusLine().getReasonPhrase());
                }

                BufferedInputStream bufferedInputStream = null;
                try {
                    bufferedInputStream = new BufferedInputStream(entity.getContent());
                    byte[] bytes = AdUtils.readBytes(bufferedInputStream);

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    // This bounds-only pass fills outWidth and outHeight without allocating
                    // pixels.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

                    long size;
                    opts.inSampleSize = computeSampleSize(opts.outWidth, maxDimension);
                    // estimate how many bytes will be used in memory to keep the decoded bitmap
                    size = estimateByteSize(opts);

                    // Example: a 3000x2000 image with maxDimension 720 gets sample size 4. Its
                    // estimate is 4*3000*2000/16 = 1,500,000 bytes, under the 2,097,152 limit, so
                    // there is no further doubling.
                    while (size > 2 * 1024 * 1024) {
                        opts.inSampleSize *= 2;
                        size = estimateByteSize(opts);
                    }

                    opts.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

                    // A null bitmap leaves result null, which onPostExecute reports as "Could not
                    // decode bitmap".
                    if (bitmap == null) {

                    } else if (bitmap.getWidth() > maxDimension) {
                        // Keeps the aspect ratio: a 750x500 decode scaled to width 720 gets height
                        // 480.
                        int height = (int) ((double) (bitmap.getHeight()) * maxDimension / (double) (bitmap.getWidth()));
                        result = Bitmap.createScaledBitmap(bitmap, maxDimension, height, true);
                        bitmap.recycle();

                    } else {
                        result = bitmap;
                    }

                } finally {
                    AdUtils.closeQuietly(bufferedInputStream);
                    httpclient.getConnectionManager().shutdown();
                }

            } catch (Exception e) {
                result = e.toString();
            } catch (Error e) {
                // Errors such as OutOfMemoryError are also returned as a message instead of
                // escaping the task.
                result = e.toString();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (this.listener == null) {
            return;
        }

        if (result instanceof Bitmap) {
            this.listener.onImageLoaded(this.url, (Bitmap) result);
        } else if (result instanceof String) {
            this.listener.onImageError(this.url, (String) result);
        } else {
            this.listener.onImageError(this.url, "Could not decode bitmap");
        }
    }

    @Override
    protected Object doInBackground(String... urls) {
        return decodeImage(urls);
    }

    protected int computeSampleSize(int bitmapSize, int maxDim) {
        int sampleSize = 1;
        if (bitmapSize > maxDim) {
            // Example: width 3000 and maxDim 720 start from 1500. Both 1500 and 750 are at least
            // 720, so the sample size goes 1, 2, 4; it stops when 375 falls below 720, giving 4
            // and a decoded width of 750.
            for (int minSize = bitmapSize / 2; minSize / sampleSize >= maxDim; sampleSize *= 2) {
            }
        }

        return sampleSize;
    }

    protected long estimateByteSize(BitmapFactory.Options opts) {
        long bytes = 4;
        // Assumes four bytes per pixel and divides by the sample size once for each axis.
        return bytes * opts.outWidth * opts.outHeight / opts.inSampleSize / opts.inSampleSize;
    }

}
