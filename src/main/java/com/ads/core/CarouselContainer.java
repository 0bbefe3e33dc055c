/*
 * Picks the ad content view and places it so it fills this frame. When carousel mode is requested
 * and a required class can be loaded, that is the carousel view; otherwise it is a plain
 * interstitial showing one item. Only the addView step is guarded, so exceptions from building
 * either content view reach the caller.
 */
package com.ads.core;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import com.ads.core.logging.Logger;
import org.json.JSONObject;

public class CarouselContainer extends FrameLayout {

    public CarouselContainer(Context context, Class viewClass, JSONObject viewConfig, List<AdModel> items, CarouselBindListener listener, boolean carouselEnabled) {
        super(context);
        ViewGroup content;

        if (carouselEnabled) {
            if (isCarouselAvailable()) {
                content = new CarouselView(context, viewClass, viewConfig, items, listener);
            } else {
                Logger.log(Logger.Level.WARN, "Request Carousel but RecyclerView not in classpath. Using Plain Interstitial.");
                content = new PlainInterstitialView(context, viewClass, viewConfig, items, listener);
            }
        } else {
            content = new PlainInterstitialView(context, viewClass, viewConfig, items, listener);
        }

        try {
            LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(content, p);
        } catch (Exception e) {
            Logger.log(Logger.Level.ERROR, "Cannot create carousel view.", e);
        }
    }

    boolean isCarouselAvailable() {
        try {
            // Returns true only if the named class loads at runtime. Any failure, not just a
            // missing class, gives false.
            Class.forName("com.a.a.q");
            return true;
        } catch (Exception e) {
        }
        return false;
    }

}
