/*
 * A grid that asks its PhotoListFragment to load more once scrolling nears the end of the list. It
 * listens to its own scroll events and records the column count so it can estimate how many cells
 * fit on screen.
 */
package bml.prods.instasave.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

import bml.prods.instasave.fragments.PhotoListFragment;

public class EndlessGridView extends GridView implements AbsListView.OnScrollListener {
    /**
     * Mirrors the value passed to setNumColumns, since onLayout needs it.
     */
    private int columnCount;
    private int itemsOnScreen;
    private PhotoListFragment fragment;

    public EndlessGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public EndlessGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public EndlessGridView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        columnCount = numColumns;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Assumes square cells as wide as width / columns. For example, height 1000, width 300 and
        // 3 columns give 100-pixel cells, ceil(10) = 10 rows, and 30 items.
        itemsOnScreen = ((int)Math.ceil((float)getHeight() / ((float)getWidth() / columnCount))) * columnCount;
    }

    public void setFragment(PhotoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Skips empty grids, so loading is not triggered before the first results arrive.
        if (getAdapter() == null || getAdapter().getCount() == 0)
            return;

        // Fires when the last visible item is within 5 of the end. It fires again on every scroll
        // callback while there, so loadMore must tolerate repeats. setFragment must be called
        // before items appear, because fragment is not null-checked.
        if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 5)) {
            fragment.loadMore();
        }
    }

    public int getMaxItemsOnScreen() {
        return itemsOnScreen;
    }
}
