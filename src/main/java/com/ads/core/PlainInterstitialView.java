/*
 * Shows a single ad item with no paging. It builds one view from the configuration, hides any
 * child tagged as the carousel container and makes that view fill the layout. It then binds only
 * the first item, as position 0 of 1. With a null configuration or no items it stays empty and the
 * listener is never called.
 */
package com.ads.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

import com.ads.views.AdViewFactory;
import com.ads.core.logging.Logger;
import org.json.JSONObject;

public class PlainInterstitialView extends RelativeLayout {

    public PlainInterstitialView(Context context, Class viewClass, JSONObject viewConfig, List<AdModel> itemModels, CarouselBindListener listener) {
        super(context);
        if (viewConfig == null || itemModels == null || itemModels.size() < 1) {
            return;
        }

        View child = AdViewFactory.createView(context, viewConfig, viewClass);

        ViewGroup container = (ViewGroup) child.findViewWithTag("avo_carousel_container");
        if (container != null) {
            container.setVisibility(GONE);
        }

        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(child, p);
        if (listener != null) {
            listener.onBind(child, itemModels.get(0), 0, 1);
        } else {
            Logger.log(Logger.Level.ERROR, "Could not bind listener to Carousel view");
        }
    }
}
