package com.ads.core;

import android.view.View;

/**
 * Callback for each view inside the carousel.
 */
public interface CarouselBindListener {
    /**
     * Position is zero-based. totalItems is the list size, and it is 1 in plain mode.
     */
    void onBind(View view, AdModel item, int position, int totalItems);
}
