/*
 * Searches for users and lists the results; nothing loads until a search runs, so the screen
 * starts in its empty state with a button that expands the search action view in the menu.
 * startSearch sends the query through the inherited service and callback. onResponse replaces the
 * list, refreshes the adapter and updates which views are visible. The inner adapter reads the
 * fragment's data field directly, so data and notifyDataSetChanged must change together. Tapping a
 * row opens that user's info by id.
 */
package bml.prods.instasave.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bml.prods.instasave.FontHelper;
import bml.prods.instasave.R;
import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.model.User;
import bml.prods.instasave.rest.service.RequestError;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class UserListFragment extends RequestFragment<List<User>> {

	private Button searchButton;
	private Menu menu;
	private TextView footerText;
	private ListView listView;
	private UserAdapter adapter;

	@Override
	protected String getScreenName() {
		return null;
	}

	public static UserListFragment newInstance() {
		return new UserListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new UserAdapter(app);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The menu is kept so the search button can expand the search item; the button depends on
		// onCreateOptionsMenu having already run.
		this.menu = menu;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_userlist, container, false);

		listView = (ListView) rootView.findViewById(R.id.listView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes straight into data, matching the adapter, which returns
				// position as the item id.
				navigator.showUserInfo(data.get(position).getId());
			}
		});

		searchButton = (Button) rootView.findViewById(R.id.buttonSearch);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuItemCompat.expandActionView(menu.findItem(R.id.action_search));
			}
		});

		footerText = (TextView) rootView.findViewById(R.id.footer);

		FontHelper fontHelper = app.getFontHelper();
		fontHelper.applyFontRecursive((ViewGroup) rootView.findViewById(R.id.topLevel));
		// On first creation data is null and loading is false, so this shows the nothing-to-show
		// footer and the search button.
		updateVisibility();
		return rootView;
	}

	@Override
	public void startSearch(String query) {
		// super sets loading first, so updateVisibility shows the fetching text before the request
		// starts; requestId is stored so onStop and onStart can detach and reattach the callback.
		super.startSearch(query);
		updateVisibility();
		requestId = service.requestUserSearch(accessToken, query, callback);
	}

	/**
	 * The loading branch only shows the footer; the list and the search button keep whatever
	 * visibility they had before.
	 */
	private void updateVisibility() {
		if (loading) {
			footerText.setText(app.getString(R.string.fetching));
			footerText.setVisibility(View.VISIBLE);
		} else if (isEmpty()) {
			footerText.setText(app.getString(R.string.nothing_to_show));
			searchButton.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			footerText.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void load() {
		//user list is loaded on user input.
	}

	@Override
	protected boolean isEmpty() {
		return data == null || data.size() == 0;
	}

	@Override
	public void onResponse(IGResponse<List<User>> response) {
		// The whole list is replaced; a null or empty result counts as empty in isEmpty.
		data = response.getData();
		adapter.notifyDataSetChanged();
		updateVisibility();
	}

	@Override
	public void onError(RequestError error) {
		// The callback has already cleared loading, so this shows either the empty state or the
		// earlier results.
		handleError(error, true);
		updateVisibility();
	}

	private class UserAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public UserAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// With no data yet the list has no rows, so getView never reads a null list.
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return data != null ? data.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused, and every field is set again below so no old user's values
			// remain.
			if (view == null) {
				view = inflater.inflate(R.layout.listview_user, parent, false);
			}

			TextView userName = (TextView) view.findViewById(R.id.userName);
			userName.setText(data.get(position).getUsername());

			TextView fullName = (TextView) view.findViewById(R.id.fullName);
			fullName.setText(data.get(position).getFullName());

			FontHelper fontHelper = app.getFontHelper();
			fontHelper.applyFont(userName);
			fontHelper.applyFont(fullName);

			ImageView userImage = (ImageView) view.findViewById(R.id.userImage);
			// Profile pictures are never written to Glide's disk cache.
			Glide.with(UserListFragment.this)
					.load(data.get(position).getProfilePicture())
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.into(userImage);
			return view;
		}
	}
}
