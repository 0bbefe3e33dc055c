/*
 * Shows a paged grid of media for one RequestType, lets the user select items and queue them for
 * saving, and follows the filter and grid-size preferences. The type, plus the user id for
 * CUSTOM_USER, comes from the arguments or saved state in onCreate, and onCreateView builds the
 * grid and its adapter. load, refresh, startSearch and loadMore all go through requestPhotos, and
 * each response lands in onResponse. Items are kept twice, in data and in the adapter, so a filter
 * change can rebuild the adapter from data. loadingMore decides whether a response replaces or
 * extends the list, and nextUrl from the pagination drives further pages.
 */
package bml.prods.instasave.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bml.prods.instasave.NavigationActivity;
import bml.prods.instasave.R;
import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.model.Media;
import bml.prods.instasave.rest.service.RequestError;
import bml.prods.instasave.views.AllMediaAdapter;
import bml.prods.instasave.views.EndlessGridView;
import bml.prods.instasave.views.ImageAdapter;
import bml.prods.instasave.views.MediaGridAdapter;
import bml.prods.instasave.views.VideoAdapter;

import java.util.LinkedList;
import java.util.List;

public class PhotoListFragment extends RequestFragment<List<Media>> implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected EndlessGridView gridView;        //Grid view
    /**
     * Replaced only when none exists yet or the filter changes, so a recreated view keeps the
     * items already loaded.
     */
    protected MediaGridAdapter adapter;
    private TextView footerView;

    /**
     * Saved by ordinal and read back in onCreate; getScreenName, updateAdapter and load all need
     * it set.
     */
    private RequestType requestType;            //The kind of request to perform
    private String userId;                      //User to display
    /**
     * Null when the last response had no pagination, and loadMore does nothing then.
     */
    private String nextUrl;                     //Url to load more items

    /**
     * Set only by loadMore; it tells onResponse to append instead of clearing, and both onResponse
     * and onError reset it.
     */
    private boolean loadingMore;                //If we are loading more images

    /**
     * Used to defer loadMore out of onResponse.
     */
    Handler handler = new Handler();

    /*
     * RequestType specifies what type of photos will be displayed
     */
    public enum RequestType {
        /**
         * Stored in bundles by ordinal, so reordering or inserting constants changes what saved
         * arguments and state decode to.
         */
        FEED,
        OWN,
        LIKED,
        POPULAR,
        MORE,
        CUSTOM_USER,
        SEARCH
    }

    public static PhotoListFragment newInstance(RequestType requestType) {
        PhotoListFragment fragment = new PhotoListFragment();

        Bundle args = new Bundle();
        args.putInt("requestType", requestType.ordinal());
        fragment.setArguments(args);

        return fragment;
    }


    public static PhotoListFragment newInstance(String userId) {
        PhotoListFragment fragment = new PhotoListFragment();

        Bundle args = new Bundle();
        // CUSTOM_USER is the only type for which onCreate reads userId from the arguments.
        args.putInt("requestType", RequestType.CUSTOM_USER.ordinal());
        args.putString("userId", userId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected String getScreenName() {
        return "FragmentListPhotos_" + requestType.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts empty here; onResponse fills it and onSharedPreferenceChanged replays it into a
        // new adapter.
        data = new LinkedList<>();

        //Restore saved state
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes requestType, so the -1 default is not reached
            // after a normal save.
            requestType = RequestType.values()[savedInstanceState.getInt("requestType", -1)];
            userId = savedInstanceState.getString("userId");
        } else if (getArguments() != null) {
            requestType = RequestType.values()[getArguments().getInt("requestType")];
            if (requestType.equals(RequestType.CUSTOM_USER)) {
                userId = getArguments().getString("userId");
            }
        }

        setHasOptionsMenu(true);    //We will add some items
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registered on attach and removed on detach, so preference changes reach this fragment
        // only while it is attached.
        PreferenceManager.getDefaultSharedPreferences(app).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        PreferenceManager.getDefaultSharedPreferences(app).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("requestType", requestType.ordinal());

        if (userId != null) {
            outState.putString("userId", userId);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Perform view creation for Fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_photos, container, false);

        gridView = (EndlessGridView) view.findViewById(R.id.gridView1);
        gridView.setFragment(this);

        // Must run before the listeners below use adapter; passing false keeps an adapter left
        // from an earlier view.
        updateAdapter(false);

        updateGridSize();

        //This is the listener when a simple touch happens on grid
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // A tap on a video opens the PRO page and leaves the selection alone. Any other tap
            // toggles the item and repaints only that cell's overlay.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Videos are only available in the pro edition
                if ("free".contains("free") && adapter.getMedia(position).isVideo()) {
                    navigator.showPage(NavigationActivity.Page.PRO);
                } else {
                    adapter.toggleSelection(position);  //Toggle the item
                    updateSelectionOverlay(position);
                }

                SharedPreferences prefs = app.getPreferences();

                // The long-touch hint is offered once, after more than five start-ups. The flag is
                // saved before the hint shows, so later taps skip it.
                if (prefs.getInt("startUps", 0) > 5 && !prefs.getBoolean("longTouchHelpShown", false)) {
                    prefs.edit().putBoolean("longTouchHelpShown", true).apply(); //Save

                    navigator.showLongTouchHelp();
                }
            }

        });

        //This is the listener when a long touch happens on grid
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // Only images open the detail page; a long touch on a video does nothing, yet it
                // still returns true, which consumes the long click.
                if ("free".contains("free")) {
                    if (adapter.getMedia(position).isImage()) {
                        Media media = adapter.getMedia(position);

                        navigator.showMediaDetail(media, requestType);
                    }
                } else {
                    Media media = adapter.getMedia(position);

                    navigator.showMediaDetail(media, requestType);
                }

                return true;
            }
        });

        footerView = (TextView) view.findViewById(R.id.gridFooter);
        app.getFontHelper().applyFont(footerView);

        return view;
    }

    /**
     * Builds a new adapter only when none exists or the filter changed; otherwise it reattaches
     * the current one to the grid.
     */
    private void updateAdapter(boolean filterChanged) {
        if (adapter == null || filterChanged) {
            String[] values = getResources().getStringArray(R.array.pref_filter_entry_values);
            boolean cacheResults = true;

            // Popular and single-user grids are built with caching turned off; every other type
            // caches.
            if (requestType.equals(RequestType.POPULAR)
                    || requestType.equals(RequestType.CUSTOM_USER)) {
                cacheResults = false;
            }

            // The preference holds one of the entry values. The first picks AllMediaAdapter, the
            // second ImageAdapter and anything else VideoAdapter; a missing preference counts as
            // the first.
            String filter = PreferenceManager.getDefaultSharedPreferences(app).getString("pref_filter", values[0]);

            if (filter.equals(values[0])) {
                adapter = new AllMediaAdapter(app, cacheResults);
            } else if (filter.equals(values[1])) {
                adapter = new ImageAdapter(app, cacheResults);
            } else {
                adapter = new VideoAdapter(app, cacheResults);
            }
        }

        // Set even when the adapter is reused, because each onCreateView inflates a new grid.
        gridView.setAdapter(adapter);
    }

    /**
     * Update the gridsize of grid view
     */
    private void updateGridSize() {
        // Stored as a string; the default "3" gives three columns.
        String gridSize = PreferenceManager.getDefaultSharedPreferences(app).getString("pref_grid_size", "3");

        //Set the number of columns
        gridView.setNumColumns(Integer.parseInt(gridSize));

        //Update view
        gridView.invalidate();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_photos, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so each known item only needs break; unknown items fall to the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_save:
                saveSelected();
                break;

            case R.id.action_refresh:
                refresh();
                break;

            case R.id.action_select_all:
                // Only the visible cells are repainted, by updateAllSelectionOverlays.
                adapter.selectAllImages();
                updateAllSelectionOverlays();
                break;

            case R.id.action_select_none:
                adapter.deselectAll();
                updateAllSelectionOverlays();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;

        }

        return handled;
    }

    private void refresh() {
        // The service receives invalidate negated, so a refresh passes false where load and
        // loadMore pass true; POPULAR and SEARCH requests take no such flag.
        requestPhotos(requestType, null, null, true, null);
    }

    /**
     * Load more elements from grid
     */
    public void loadMore() {
        // Skips while any request is running or when there is no next page; loadingMore makes the
        // coming response append.
        if (!loading && nextUrl != null) {
            loadingMore = true;
            requestPhotos(RequestType.MORE, null, null, false, null);
        }
    }

    /**
     * Loads the photo list fragment following first time rules
     */
    @Override
    protected void load() {
        super.load();

        // Loads the fragment's own type with no ids, no query and invalidate false.
        requestPhotos(requestType, null, null, false, null);
    }

    @Override
    public void startSearch(String query) {
        super.startSearch(query);

        // This request does not set loadingMore, so the search results replace the grid.
        requestPhotos(RequestType.SEARCH, null, null, false, query);
    }

    private void requestPhotos(RequestType requestType, String minId, String maxId, boolean invalidate, String query) {
        // Set before updateFooter so the footer shows the fetching text for the new request.
        loading = true;

        updateFooter();

        // Every caller in this class passes null for minId and maxId; the id the service returns
        // is kept in requestId.
        if (requestType.equals(RequestType.SEARCH)) {
            requestId = service.requestSearchMedia(accessToken, query, callback);
        } else if (requestType.equals(RequestType.MORE)) {
            requestId = service.requestMoreMedia(accessToken, !invalidate, nextUrl, callback);
        } else if (requestType.equals(RequestType.LIKED)) {
            requestId = service.requestLikedMedia(accessToken, !invalidate, maxId, callback);
        } else if (requestType.equals(RequestType.OWN)) {
            requestId = service.requestOwnMedia(accessToken, !invalidate, minId, maxId, callback);
        } else if (requestType.equals(RequestType.POPULAR)) {
            requestId = service.requestPopularMedia(accessToken, callback);
        } else if (requestType.equals(RequestType.FEED)) {
            requestId = service.requestFeed(accessToken, !invalidate, minId, maxId, callback);
        } else if (requestType.equals(RequestType.CUSTOM_USER)) {
            requestId = service.requestUserRecentMedia(accessToken, !invalidate, userId, minId, maxId, callback);
        }
    }

    /**
     * Checks whether grid is empty
     */
    @Override
    protected boolean isEmpty() {
        // Counts what the adapter holds, which is what the footer reports as nothing to show.
        return adapter.getCount() == 0;
    }

    @Override
    protected void onResponse(IGResponse<List<Media>> body) {
        // Any response not started by loadMore replaces the list, while a MORE response is
        // appended.
        if (!loadingMore) {
            //Clear data
            data.clear();
            adapter.clearItems();
        }

        //Add to have both
        data.addAll(body.getData());
        // The same list goes into data and the adapter; the two stay in step because they are also
        // cleared together above.
        adapter.addMedia(body.getData());

        loadingMore = false;

        updateFooter();

        //Build the pagination
        if (body.getPagination() != null) {
            nextUrl = body.getPagination().getNextUrl();

            // Fetching continues until the grid holds at least as many items as fit on screen, and
            // never fewer than 5. With 12 cells visible and 8 items loaded, another page is
            // requested.
            int min = Math.max(gridView.getMaxItemsOnScreen(), 5);

            if (adapter.getCount() < min) {
                // Posted rather than called, so loadMore runs on a later turn of the message loop
                // after this response has been handled.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMore();
                    }
                });
            }
        } else {
            // No pagination means no further page, and loadMore stops from here on.
            nextUrl = null;
        }
    }

    @Override
    protected void onError(RequestError error) {
        // loadingMore is cleared so that a later response is not treated as an appended page.
        handleError(error, true);

        loadingMore = false;

        updateFooter();
    }

    private void updateFooter() {
        // When the list is empty and nothing is loading, only the text changes, and the footer
        // keeps the visibility it had during the fetch.
        if (loading) {
            footerView.setText(app.getString(R.string.fetching));
            footerView.setVisibility(View.VISIBLE);
        } else {
            if (isEmpty()) {
                footerView.setText(app.getString(R.string.nothing_to_show));
            } else {
                footerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update the selection border
     *
     * @param position Position that we must update
     */
    private void updateSelectionOverlay(int position) {
        // Only cells on screen have child views. The child index is the position minus the first
        // visible one: position 23 with 20 first is child 3.
        int start = gridView.getFirstVisiblePosition();

        if (position <= gridView.getLastVisiblePosition() && position >= start) {
            View child = gridView.getChildAt(position - start);

            //Could have been retired
            ImageView overlay = (ImageView) child.findViewById(R.id.grid_item_selected);

            if (overlay != null) {
                //Set visibility
                overlay.setVisibility(adapter.isSelected(position) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Updates all the selections from the visible items
     */
    private void updateAllSelectionOverlays() {
        int start = gridView.getFirstVisiblePosition();
        int end = gridView.getLastVisiblePosition();

        for (int i = start; i <= end; ++i) {
            View child = gridView.getChildAt(i - start);

            //Could have been retired
            ImageView overlay = (ImageView) child.findViewById(R.id.grid_item_selected);

            if (overlay != null) {
                //Set visibility
                overlay.setVisibility(adapter.isSelected(i) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Walks every adapter position, not just the visible cells, so items selected off screen are
     * saved too.
     */
    private void saveSelected() {
        final List<Media> selected = new LinkedList<>();

        //Get the selected items
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (adapter.isSelected(i)) {
                selected.add(adapter.getMedia(i));
            }
        }

        //Show a toast if there are no images to save
        if (selected.isEmpty()) {
            // The toast needs an activity, so it is shown only while the fragment is added.
            if (isAdded()) {
                Toast.makeText(getActivity(), R.string.select_one_image, Toast.LENGTH_LONG).show();
            }
        } else {
            // The count shown in the confirmation covers every selected item in the list.
            navigator.showSaveConfirm(selected.size(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Queues the list captured when the dialog was built, together with this
                    // grid's request type.
                    app.getSaver().enqueue(selected, requestType);
                }
            });
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //If the filter changed
        if (key.equals("pref_filter")) {
            // The new adapter starts empty, so it is refilled from data, which holds every loaded
            // item whatever the filter.
            updateAdapter(true);
            adapter.addMedia(data);

        } else if (key.equals("pref_grid_size")) {
            updateGridSize();
        }
    }
}
