/*
 * Hosts a two-tab pager under a tab strip, with popular photos on one tab and a user list on the
 * other, and adds a search action to the action bar. A submitted query is kept only if it is made
 * wholly of word characters, and it then goes to whichever page is showing through
 * RequestFragment.startSearch. SearchPagerAdapter records each page fragment as the pager creates
 * it and forgets it when it is destroyed; this is how the submit handler reaches the current page.
 * Losing focus collapses the search action and clears both the field and the stored query.
 */
package bml.prods.instasave.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import bml.prods.instasave.R;

import com.astuetz.PagerSlidingTabStrip;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchFragment extends Fragment {

    private ViewPager viewPager;

    //Query that is to be used for searching
    private String query;

    private class SearchPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds only live pages, keyed by position; instantiateItem fills it and destroyItem
         * empties it.
         */
        private SparseArray<Fragment> fragments;

        public SearchPagerAdapter() {
            // Uses the child manager, so the page fragments belong to this fragment rather than to
            // the activity.
            super(getChildFragmentManager());

            fragments = new SparseArray<>(2);
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle; a position outside 0 and 1 gives a
            // null fragment and an empty title.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = PhotoListFragment.newInstance(PhotoListFragment.RequestType.POPULAR);
                    break;

                case 1:
                    fragment = UserListFragment.newInstance();
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";

            switch (position) {
                case 0:
                    title = getResources().getString(R.string.photos);
                    break;

                case 1:
                    title = getResources().getString(R.string.people);
                    break;
            }

            return title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back a fragment the manager already holds instead of calling
            // getItem, so recording here also catches restored pages.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            fragments.put(position, fragment);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);

            super.destroyItem(container, position, object);
        }

        public Fragment getFragmentAt(int pos) {
            return fragments.get(pos);
        }
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset on every creation; the query is not saved with the instance state.
        query = "";

        //Enables Action Bar items
        setHasOptionsMenu(true);    //We will add some items
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);

        SearchPagerAdapter adapter = new SearchPagerAdapter();

        viewPager = (ViewPager) v.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);

        return v;
    }

    /**
     * Create the items for action bar
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_search, menu);

        final MenuItem item = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView
                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // The pattern is anchored at both ends, so find matches at most once, and
                        // only when the whole text is word characters. "sunset" stays "sunset",
                        // while "sun set" gives an empty string and no search starts.
                        Pattern word = Pattern.compile("^\\w*$");

                        Matcher match = word.matcher(query);

                        StringBuilder cleaned = new StringBuilder();

                        while (match.find()) {
                            cleaned.append(match.group());
                        }

                        SearchFragment.this.query = cleaned.toString();

                        if (SearchFragment.this.query.length() > 0) {
                            SearchPagerAdapter adapter = (SearchPagerAdapter) viewPager.getAdapter();

                            // The cast needs the page to be a RequestFragment; null means the
                            // current page is not instantiated.
                            RequestFragment currentFragment = (RequestFragment) adapter.getFragmentAt(viewPager.getCurrentItem());

                            if (currentFragment != null) {
                                currentFragment.startSearch(SearchFragment.this.query);
                            }
                        }

                        //Clear focus
                        searchView.clearFocus();

                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Returning false leaves typing to the SearchView's default handling;
                        // searches run only on submit.
                        return false;
                    }
                });

        // When the search view loses focus then collapse it
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // collapseActionView exists on the platform MenuItem only from API 14, so
                    // older devices keep the view expanded.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        item.collapseActionView();
                    }

                    searchView.setQuery("", false);

                    query = "";
                }
            }
        });
    }
}
