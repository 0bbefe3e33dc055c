/*
 * Ad carousel: a horizontal RecyclerView that shows a list of ad models one full-size page at a
 * time. The constructor wires the layout manager, scroll listener and adapter. The adapter builds
 * each page view through AdViewFactory from the config and item class, sizes it to the carousel,
 * and passes it with its model to the bind listener to fill. fling and the scroll listener share
 * scrollPosition: a fling picks the target page, and the next idle state scrolls there.
 */
package com.ads.core;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import com.ads.views.AdViewFactory;
import com.ads.core.logging.Logger;
import org.json.JSONObject;

/**
 * Horizontal carousel that settles on one full-size item per page.
 */
public class CarouselView extends RecyclerView {

    /**
     * View class handed to AdViewFactory for every page.
     */
    Class itemClass;

    JSONObject config;

    List<AdModel> items;

    CarouselBindListener listener;

    /**
     * Page that the next idle state scrolls to; only fling writes it.
     */
    int scrollPosition = 0;

    LinearLayoutManager layoutManager;

    public CarouselView(Context context, Class viewClass, JSONObject viewConfig, List<AdModel> items, CarouselBindListener listener) {
        super(context);

        // With a null config or list, no layout manager or adapter is set and nothing is shown.
        if (viewConfig == null || items == null) {
            return;
        }

        this.layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setSmoothScrollbarEnabled(true);
        setLayoutManager(layoutManager);

        setClipToPadding(false);
        // Tells RecyclerView that adapter changes never change the carousel's own size, so it can
        // skip a full relayout for them.
        setHasFixedSize(true);
        addOnScrollListener(scrollListener);

        this.itemClass = viewClass;
        this.listener = listener;
        this.items = items;
        this.config = viewConfig;

        setAdapter(new CarouselAdapter());
    }

    /**
     * Replaces free flinging with paging. A forward fling (positive velocity) targets the last
     * visible item and any other fling targets the first. Zero velocity is passed on, so no
     * momentum scroll starts, and the scroll listener then settles on the chosen page.
     */
    @Override
    public boolean fling(int velocityX, int velocityY) {
        // For example, with pages 2 and 3 both partly showing, a positive velocity targets 3, and
        // a zero or negative one targets 2.
        if (velocityX > 0) {
            scrollPosition = (layoutManager.findLastVisibleItemPosition());
        } else {
            scrollPosition = (layoutManager.findFirstVisibleItemPosition());
        }
        return super.fling(0, 0);
    }

    OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Snaps whenever scrolling stops. After a drag without a fling, scrollPosition still
            // holds the last fling target, which is 0 at first.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                smoothScrollToPosition(scrollPosition);
            }
        }
    };

    /**
     * Raw adapter, so each callback casts the holder to CarouselViewHolder; every page uses the
     * same kind of view.
     */
    class CarouselAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((CarouselViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return createCarouselViewHolder(parent, position);
        }

        public CarouselViewHolder createCarouselViewHolder(ViewGroup parent, int position) {
            // Every page view is built from the same config and class; the model is attached only
            // later, in bindItem.
            View view = AdViewFactory.createView(parent.getContext(), config, itemClass);
            return new CarouselViewHolder(view);
        }

        public void bindItem(CarouselViewHolder viewHolder, int position) {
            // Sizing each item to the carousel's current width and height makes one item fill the
            // page.
            ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(CarouselView.this.getWidth(), CarouselView.this.getHeight());
            viewHolder.itemView.setLayoutParams(p);
            // Holders are recycled, so the selected dot must be set again on every bind.
            viewHolder.indicator.setPosition(position);
            if (listener != null) {
                // The listener gets the page view, its model, its position and the item count, for
                // example position 1 of 3, and fills the view from them.
                listener.onBind(viewHolder.itemView, items.get(position), position, items.size());
            } else {
                Logger.log(Logger.Level.ERROR, "Could not bind listener to Carousel view");
            }
        }

        @Override
        public int getItemCount() {
            // items is never null here, because the constructor returns before setAdapter when it
            // is.
            return items.size();
        }
    }

    class CarouselViewHolder extends RecyclerView.ViewHolder {

        PageIndicator indicator;

        public CarouselViewHolder(View itemView) {
            super(itemView);

            // Dots are built only with at least two items and a view tagged "avo_carousel". With
            // one item or none, the tagged carousel container is hidden instead.
            ViewGroup indicatorContainer = (ViewGroup) itemView.findViewWithTag("avo_carousel");
            ViewGroup carouselContainer = (ViewGroup) itemView.findViewWithTag("avo_carousel_container");
            // Each holder gets a fresh indicator, since a view can have only one parent; it is
            // created even when it will not be attached.
            indicator = new PageIndicator(getContext());

            if (items == null || items.size() <= 1) {
                if (carouselContainer != null) {
                    carouselContainer.setVisibility(GONE);
                }
            } else {
                if (indicatorContainer != null) {
                    // For example, three items give three dots, and bindItem then marks the dot
                    // for the bound position.
                    indicator.createIndicators(items.size());
                    indicatorContainer.addView(indicator);
                }
            }
        }
    }
}
