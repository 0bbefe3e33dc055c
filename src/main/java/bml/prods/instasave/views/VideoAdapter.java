/*
 * Adapter for a grid that keeps only videos from each batch and drops images.
 */
package bml.prods.instasave.views;

import bml.prods.instasave.InstaSaveApplication;
import bml.prods.instasave.model.Media;

import java.util.List;

public class VideoAdapter extends MediaGridAdapter {
    public VideoAdapter(InstaSaveApplication context, boolean cacheResults) {
        super(context, cacheResults);
    }

    @Override
    public void addMedia(List<Media> mediaList) {
        for (Media m : mediaList) {
            if (m.isVideo()) {
                items.add(m);
                // A flag is added only for kept items, so selection stays aligned with items.
                selection.add(false);
            }
        }

        notifyDataSetChanged();
    }
}
