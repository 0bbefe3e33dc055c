/*
 * Adapter for a grid that shows every media item in each batch, images and videos alike.
 */
package bml.prods.instasave.views;

import bml.prods.instasave.InstaSaveApplication;
import bml.prods.instasave.model.Media;

import java.util.List;

public class AllMediaAdapter extends MediaGridAdapter {
    public AllMediaAdapter(InstaSaveApplication context, boolean cacheResults) {
        super(context, cacheResults);
    }

    @Override
    public void addMedia(List<Media> mediaList) {
        for (Media m : mediaList) {
            items.add(m);
            // Each item gets an unselected flag, keeping selection the same length as items so
            // position lookups match.
            selection.add(false);
        }

        notifyDataSetChanged();
    }
}
