/*
 * Adapter for a grid that keeps only images from each batch and drops videos.
 */
package bml.prods.instasave.views;

import bml.prods.instasave.InstaSaveApplication;
import bml.prods.instasave.model.Media;

import java.util.List;

public class ImageAdapter extends MediaGridAdapter {
    public ImageAdapter(InstaSaveApplication context, boolean cacheResults) {
        super(context, cacheResults);
    }

    @Override
    public void addMedia(List<Media> mediaList) {
        for (Media m : mediaList) {
            if (m.isImage()) {
                items.add(m);
                // A flag is added only for kept items, so selection stays aligned with items.
                selection.add(false);
            }
        }

        notifyDataSetChanged();
    }
}
