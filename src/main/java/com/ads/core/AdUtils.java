/*
 * Static helpers shared by the ad code: SHA-1 hex hashing, dp-to-pixel conversion, a memory budget
 * derived from the app's heap class, and stream reading and closing. They also classify URLs.
 * shouldOpenExternally combines isMarketUrl and isHttpUrl to decide whether a link leaves the
 * in-app web view. canHandleIntent checks that some activity can take the resulting intent before
 * it is started.
 */
package com.ads.core;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;

import com.ads.core.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class AdUtils {

    /**
     * Keeps the API 11 call getLargeMemoryClass in its own class; getAppMemoryLimit only calls it
     * after checking the SDK version.
     */
    @TargetApi(11)
    private static final class LargeMemoryHelper {
        static int getLargeMemoryClass(ActivityManager manager) {
            return manager.getLargeMemoryClass();
        }
    }

    private static Pattern pattern = null;

    //encrypts the udID to sha1 standard
    public static String sha1(String input) {
        // Null or empty input yields an empty string instead of a hash.
        if (TextUtils.isEmpty(input)) {
            Logger.log(Logger.Level.WARN, "Problem on encrypt, input is empty");
            return "";
        }
        String sha1 = "";
        try
        {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(input.getBytes("UTF-8"));
            byte[] digest = crypt.digest();
            for (byte b : digest) {
                // Each byte is masked to 0..255 and offset by 0x100 so toString always yields
                // three hex digits, and dropping the first keeps two with a leading zero: byte
                // 0x0a becomes 0x10a, then "10a", then "0a". The 20 digest bytes give 40
                // characters.
                sha1 += Integer.toString((b & 0xff) + 0x100, 16).substring(1);
            }
        }
        catch(NoSuchAlgorithmException e){
            Logger.log(Logger.Level.WARN, "Problem with udID: "+e.toString());
        }
        catch(UnsupportedEncodingException e){
            Logger.log(Logger.Level.WARN, "Problem with udID: "+e.toString());
        } catch (Exception e){
            Logger.log(Logger.Level.WARN, "Problem with udID: "+e.toString());
        }
        // After a failure this is whatever was built so far, which is empty when the digest was
        // never produced.
        return sha1;
    }

    //converts dp to px
    public static int dpToPx(float dp, Context context){
        // Adding 0.5 before truncating rounds positive pixel values to the nearest integer, e.g.
        // 2.6 becomes 3.1 and then 3.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    public static int getAppMemoryLimit(Context context) throws Exception {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        int memoryClass = am.getMemoryClass();
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        // The larger heap class is used only when the manifest requests a large heap and the
        // device runs API 11 or later.
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memoryClass = LargeMemoryHelper.getLargeMemoryClass(am);
        }
        // The budget is one seventh of the heap class in bytes: a 64 MB class gives 67108864 / 7 =
        // 9586980 bytes.
        int cacheSize = 1024 * 1024 * memoryClass / 7;
        return cacheSize;
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        // Reads in 16 KB chunks until end of stream. The caller keeps ownership of the stream and
        // must close it.
        int bufferSize = 1024 * 16;
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = inputStream.read(buffer,0,buffer.length)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        byteBuffer.flush();
        return byteBuffer.toByteArray();
    }

    /**
     * A null argument is ignored, and a failing close is logged rather than thrown.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ex) {
            Logger.log(Logger.Level.WARN, "Unable to close stream: " + ex.toString());
        }
    }

    static boolean canHandleIntent(Context context, Intent intent) {
        try {
            PackageManager pm = context.getPackageManager();
            // True only when at least one activity matches the intent in the default category. Any
            // exception, such as a null context, yields false.
            return (pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
        } catch (Exception ex) { }
        return false;
    }

    static boolean isHttpUrl(String url) {
        boolean isHttp = false;
        if (url != null) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            isHttp = "http".equals(scheme) || "https".equals(scheme);
        }
        return isHttp;
    }

    static boolean isMarketUrl(String url) {
        boolean isMarket = false;
        if (url != null) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // The host is checked first, so either store host counts under any scheme; otherwise
            // only the "market" scheme qualifies. Null gives false.
            if ("play.google.com".equals(host) || "market.android.com".equals(host)) {
                isMarket = true;
            } else if("market".equals(scheme)) {
                isMarket = true;
            }
        }
        return isMarket;
    }

    /**
     * True for store links and for anything not http or https, including null and e.g. "tel:123";
     * only plain web links stay in the web view.
     */
    static boolean shouldOpenExternally(String url) {
        if (isMarketUrl(url)) return true;
        if (!isHttpUrl(url)) return true;

        return false;
    }

}
