/*
 * Base grid adapter that shows media thumbnails and tracks which cells are selected. items and
 * selection are parallel lists: every add or clear must touch both, because getView and the
 * selection methods index both by position. Subclasses decide which media to keep in addMedia. The
 * image size, video label and selection overlay are chosen per cell from preferences, build flavor
 * and the selection flags. The selection methods do not call notifyDataSetChanged, so the caller
 * must refresh the grid to show the change.
 */
package bml.prods.instasave.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bml.prods.instasave.BuildConfig;
import bml.prods.instasave.FontHelper;
import bml.prods.instasave.InstaSaveApplication;
import bml.prods.instasave.R;
import bml.prods.instasave.model.Media;
import bml.prods.instasave.model.MediaObjects;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.LinkedList;
import java.util.List;

public abstract class MediaGridAdapter extends BaseAdapter {
    protected List<Media> items;
    protected LinkedList<Boolean> selection;
    /**
     * When true, Glide caches the decoded image on disk; when false, nothing is written to the
     * disk cache.
     */
    private boolean cacheResults;
    private Context context;
    private LayoutInflater inflater;
    private FontHelper fontHelper;

    public MediaGridAdapter(InstaSaveApplication context, boolean cacheResults) {
        this.cacheResults = cacheResults;
        this.context = context;
        this.items = new LinkedList<>();
        this.selection = new LinkedList<>();
        this.fontHelper = context.getFontHelper();
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public Media getMedia(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public Object getItem(int position) {
        return getMedia(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across clears or inserts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Reuses a recycled cell when one is given, so every visible property below must be set on
        // each call.
        if (convertView == null)
            view = inflater.inflate(R.layout.gridview_photo, parent, false);
        else
            view = convertView;

        Media currentMedia = items.get(position);
        // Even video items use their image versions for the grid picture.
        MediaObjects mediaObjects = currentMedia.getImages();
        ImageView imageView = (ImageView) view.findViewById(R.id.grid_item_image);

        //only load the low-res version when pref_grid_size is below 3
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int prefGridSize = Integer.parseInt(sp.getString("pref_grid_size", "3"));
        String imageUrl;
        // For example, a grid size of "2" loads the low-resolution image, while the default "3"
        // loads the thumbnail.
        if (prefGridSize < 3)
            imageUrl = mediaObjects.getLowResolution().getUrl();
        else
            imageUrl = mediaObjects.getThumbnail().getUrl();
        Glide.with(context).load(imageUrl).diskCacheStrategy((cacheResults ? DiskCacheStrategy.RESULT : DiskCacheStrategy.NONE)).into(imageView);

        ImageView selectionOverlay = (ImageView) view.findViewById(R.id.grid_item_selected);
        selectionOverlay.setVisibility(selection.get(position) ? View.VISIBLE : View.INVISIBLE);

        boolean isVideo =  currentMedia.isVideo();
        TextView type = (TextView) view.findViewById(R.id.videoTextView);
        // The video text label appears only in builds whose flavor name contains "free", and only
        // for videos.
        int visibility = isVideo && BuildConfig.FLAVOR.contains("free") ? View.VISIBLE : View.INVISIBLE;
        type.setVisibility(visibility);
        if (visibility == View.VISIBLE)
            fontHelper.applyFont(type);

        ImageView cameraIcon = (ImageView) view.findViewById(R.id.camera);
        // The camera icon marks every video, whatever the flavor.
        cameraIcon.setVisibility(isVideo ? View.VISIBLE : View.INVISIBLE);

        return view;
    }

    /**
     * Implementations must add one false flag to selection for each media they add to items, then
     * notify the grid.
     */
    public abstract void addMedia(List<Media> mediaList);

    public void clearItems() {
        items.clear();
        selection.clear();
    }

    /**
     * In "free" builds only images are selected; in "pro" builds every item is. In any other
     * flavor nothing changes, and items already selected stay selected.
     */
    public void selectAllImages() {
        for(int i = 0; i < selection.size(); ++i) {
            if ( (BuildConfig.FLAVOR.contains("free") && getMedia(i).isImage()) || BuildConfig.FLAVOR.contains("pro"))
                selection.set(i, true);
        }
    }

    public void deselectAll() {
        for(int i = 0; i < selection.size(); ++i) {
            selection.set(i, false);
        }
    }

    public void toggleSelection(int position) {
        // Flips the flag at the position; an out-of-range position throws from the list.
        selection.set(position, !selection.get(position));
    }

    public boolean isSelected(int position) {
        return selection.get(position);
    }
}
