/*
 * Shows a grid of Instagram media for one request type, fetched page by page on a background task,
 * and lets the user tick items and save the ticked ones. Each RequestTask fills its own
 * InstagramResponse off the UI thread. Back on the UI thread, onPostExecute either replaces or
 * appends to the fragment's shared response, then grows the parallel selected list so each object
 * has a flag at the same index. The adapter is built over that same response and selected list, so
 * changes to them show after notifyDatasetChanged. Search, refresh and onDestroy each cancel the
 * tracked task and empty both lists.
 */
package bml.prods.instasave.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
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

import bml.prods.instasave.Analytics;
import bml.prods.instasave.BaseActivity;
import bml.prods.instasave.ConcreteSaveImagesTask;
import bml.prods.instasave.R;
import bml.prods.instasave.TypefaceManager;
import bml.prods.instasave.instagramapi.InstagramObject;
import bml.prods.instasave.instagramapi.InstagramResponse;
import bml.prods.instasave.instagramapi.InstagramWrapper;
import bml.prods.instasave.instagramapi.exceptions.InstagramConnectionException;
import bml.prods.instasave.instagramapi.exceptions.InstagramMalformedResponseException;
import bml.prods.instasave.instagramapi.exceptions.InstagramResponseErrorException;
import bml.prods.instasave.views.EndlessGridView;
import bml.prods.instasave.views.LazyAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentListPhotos extends Fragment {

	/**
	 * MORE continues from the shared response's next cursor instead of starting a new list.
	 */
	public enum RequestType { FEED, OWN, LIKED, POPULAR, MORE };
	
	/**
	 * Null until onCreate sets it from saved state or the "type" argument, and onCreate uses it at
	 * once, so that argument must match one of the four FragmentType ordinals tested there.
	 */
	public RequestType requestType = null;
	
	protected BaseActivity activity = null;
	
	/**
	 * Set in onPreExecute and cleared in onPostExecute; requestMoreData checks it so page loads do
	 * not overlap.
	 */
	private RequestTask currentRequestTask = null;
	
	protected LazyAdapter adapter = null;
	/**
	 * The adapter holds this same instance, so it is only changed in place (clone, append, reset)
	 * and is never reassigned here.
	 */
	private InstagramResponse response = new InstagramResponse();
	
	/**
	 * One flag per object in response.objects, at the same index; onPostExecute pads it with false
	 * after each load.
	 */
	protected LinkedList selected = new LinkedList<Boolean>();
	
	protected EndlessGridView gridView;
	
	private String searchQuery = "";
	
	private TextView footer;
	
	/**
	 * Set after the first fetch so onActivityCreated does not fetch again when the fragment's view
	 * is rebuilt.
	 */
	private boolean requestDone;
	
	/**
	 * Loads one page into its own fresh response, so the shared list is only touched on the UI
	 * thread in onPostExecute.
	 */
	private class RequestTask extends AsyncTask<RequestType, Void, Boolean> {

		private RequestType requestType;
		private InstagramResponse response = null;
		/**
		 * Kept from doInBackground so onPostExecute can choose the message and analytics hit by
		 * the failure's class.
		 */
		private Exception exception = null;

		@Override
		protected Boolean doInBackground(RequestType... request) {
			if(isCancelled() || !isAdded())
				return false;
			
			InstagramWrapper wrapper = InstagramWrapper.getInstance(activity);
			// A second argument turns the cache off: refresh and search call execute(type, MORE),
			// so request[0] is still the screen type but the data is fetched fresh, while
			// execute(FEED) alone may be served from cache.
			wrapper.setFetchFromCache(request.length != 2);
			
			requestType = request[0];
			try {
				// A non-empty search query takes precedence over the request type, except for MORE,
				// which continues the search from its cursor.
				if(searchQuery.length() > 0 && !requestType.equals(RequestType.MORE)) {
					wrapper.getSearch(response, searchQuery);
				} else {
					if(requestType.equals(RequestType.MORE)) {
						// The page after the last one shown is asked for by copying the shared
						// response's next cursor into this task's response.
						response.next = FragmentListPhotos.this.response.next;
						wrapper.getMore(response);
					} else {
						if(requestType.equals(RequestType.LIKED))
							wrapper.getLiked(response);
						else if(requestType.equals(RequestType.OWN))
							wrapper.getOwn(response);
						else if(requestType.equals(RequestType.POPULAR)) {
							wrapper.getPopular(response);
						} else if(requestType.equals(RequestType.FEED))
							wrapper.getFeed(response);
					}
				}
				
			} catch (InstagramMalformedResponseException e) {
				// Each Instagram failure is stored and reported as false; no other exception type
				// is caught here.
				exception = e;
				return false;
			} catch (InstagramConnectionException e) {
				exception = e;
				return false;
			} catch (InstagramResponseErrorException e) {
				exception = e;
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cleared before the isAdded check, so a load finishing after detach does not stop
			// requestMoreData from starting later loads.
			currentRequestTask = null;
			
			if(isCancelled() || !isAdded())
				return;
			
			if(!result) {
				Tracker tracker = Analytics.getGaTracker(activity);
				
				if(exception instanceof InstagramMalformedResponseException) {
					if(activity != null)
						Toast.makeText(activity, R.string.instagram_malformed_response, Toast.LENGTH_LONG).show();
					tracker.send(new HitBuilders.ExceptionBuilder().setDescription("InstagramMalformedResponseException@FragmentListPhotos.RequestTask")
						.setFatal(false).build()); 
				} else if(exception instanceof InstagramConnectionException) {
					if(activity != null)
						Toast.makeText(activity, R.string.instagram_bad_connection, Toast.LENGTH_LONG).show();
					tracker.send(new HitBuilders.ExceptionBuilder().setDescription("InstagramConnectionException@FragmentListPhotos.RequestTask")
					.setFatal(false).build()); 
				} else if(exception instanceof InstagramResponseErrorException) {
					InstagramResponseErrorException e = (InstagramResponseErrorException)exception;
					if(activity != null)
						Toast.makeText(activity, String.format(activity.getResources().getString(R.string.instagram_response_error), e.getCode(), e.getType()), Toast.LENGTH_LONG).show();
					tracker.send(new HitBuilders.ExceptionBuilder().setDescription("InstagramResponseErrorException@FragmentListPhotos.RequestTask: " + 
					e.getCode() + "," + e.getType())
					.setFatal(false).build()); 
					
					//on security error logout
					if(e.getType().contains("OAuth") || 
							e.getType().contains("Authentication")	)
						activity.logout();
				}
			} else {
				// A MORE page is added after the objects already shown; any other load replaces
				// them through clone.
				if(requestType.equals(RequestType.MORE))
					FragmentListPhotos.this.response.append(response);
				else
					FragmentListPhotos.this.response.clone(response);
				
				// Pads selected with false up to the object count, keeping existing flags.
				// Example: 12 flags and 30 objects after a MORE page gives 18 new false flags.
				for(int index=0; index < FragmentListPhotos.this.response.objects.size(); index++) {
					if(index >= selected.size())
						selected.add(false);
				}
				
				notifyDatasetChanged();
			}
			
			// When no objects are held after this load, whether from a failure or an empty page,
			// the footer stays with the nothing-to-show text; otherwise it is hidden.
			if(FragmentListPhotos.this.response.objects.size() == 0) 
				footer.setText(activity.getResources().getText(R.string.nothing_to_show));
			else
				footer.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// footer is only set in onCreateView, so a task must start after the view exists, as
			// it does from onActivityCreated.
			footer.setText(activity.getResources().getText(R.string.fetching));
			footer.setVisibility(View.VISIBLE);
			currentRequestTask = this;
			// A fresh response for each run keeps a cancelled task's data out of the shared list.
			response = new InstagramResponse();
		}
		
	}
	
	/**
	 * Counts the ticked flags and shows a warning when there are none. Otherwise it asks for
	 * confirmation, showing the count and the saved "path" preference, and on Yes hands the ticked
	 * objects to ConcreteSaveImagesTask.
	 */
	private void save() {
		int selectedCount = 0;
		for(int index=0; index < selected.size(); index++) {
			if((Boolean)selected.get(index))
				selectedCount ++;
		}
		
		if(selectedCount == 0) {
			Toast.makeText(activity, R.string.select_one_image, Toast.LENGTH_LONG).show();
		} else {
			String path = BaseActivity.preferences.getString("path", null);
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setMessage(String.format(getString(R.string.save_selected), selectedCount,path))
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {					
					InstagramResponse saveResponse = new InstagramResponse();
					// Read when Yes is pressed, so ticks changed while the dialog is open count;
					// indexes of selected match response.objects because onPostExecute keeps them
					// aligned.
					for(int index=0; index < selected.size(); index++) {
						if((Boolean)selected.get(index))
							saveResponse.objects.add(response.objects.get(index));
					}
				   ConcreteSaveImagesTask saveTask = new ConcreteSaveImagesTask(activity,requestType,saveResponse);
				   saveTask.execute();
				}
				
			}).setNegativeButton(R.string.no, null);
			alert.show();
		}
	}
	
	protected void notifyDatasetChanged() {
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//do not refresh every time fragment changes
		if(!requestDone) {
			new RequestTask().execute(requestType);
			requestDone = true;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (BaseActivity)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A saved "type" name takes precedence; otherwise the "type" argument is read as a
		// FragmentType ordinal and mapped to the RequestType of the same name.
		if(savedInstanceState == null || savedInstanceState.get("type") == null) {
			int index = getArguments().getInt("type");
			if(index == BaseActivity.FragmentType.OWN.ordinal())
				requestType = RequestType.OWN;
			else if(index == BaseActivity.FragmentType.LIKED.ordinal())
				requestType = RequestType.LIKED;
			else if(index == BaseActivity.FragmentType.POPULAR.ordinal())
				requestType = RequestType.POPULAR;
			else if(index == BaseActivity.FragmentType.FEED.ordinal())
				requestType = RequestType.FEED;
		} else
			requestType = RequestType.valueOf((String)savedInstanceState.get("type"));
		
		Tracker t = Analytics.getGaTracker(activity);
		t.setScreenName("FragmentListPhotos_" + requestType.toString());
		t.send(new HitBuilders.AppViewBuilder().build());

		// The adapter shares response and selected with this fragment; its last argument is false
		// only for POPULAR.
		adapter = new LazyAdapter(response, selected, activity, !requestType.equals(RequestType.POPULAR));		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Only POPULAR gets the menu with a search box.
		if(requestType.equals(RequestType.POPULAR)) {
			inflater.inflate(R.menu.menu_photos_with_search, menu);
		
			final MenuItem searchItem = menu.findItem(R.id.action_search);
			final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					RequestTask r = new RequestTask();
					
					//keep only letters, digits and underscores
					String pattern = "[A-Za-z0-9_]";
					// Collects each allowed character in order; for example "cat dog!" becomes
					// "catdog".
					Pattern p = Pattern.compile(pattern);
					Matcher m = p.matcher(query);
					StringBuilder builder = new StringBuilder();
					while(m.find())
					   builder.append(m.group());
					
					searchQuery = builder.toString();
					// A running page load is cancelled, and list and flags are emptied first, so the
					// flags are rebuilt from zero to match the new results.
					if(currentRequestTask != null)
						currentRequestTask.cancel(true);
					response.reset();
					selected.clear();
					// With a non-empty query, doInBackground runs getSearch without the cache; if
					// filtering left nothing, as with "!!", the screen's own type reloads instead.
					r.execute(requestType,RequestType.MORE);
					return true;
				}
				
			});
			
			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Leaving the search field clears the query, so later loads use the screen's
					// own type again; the results already shown stay until the next load.
					if(!hasFocus) {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
							searchItem.collapseActionView();
						searchView.setQuery("", false);
						searchQuery = "";
					}
				}
				
			});
		} else	
			inflater.inflate(R.menu.menu_photos, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list_photos, container, false);
	
		gridView = (EndlessGridView)view.findViewById(R.id.gridView1);
		gridView.setFragment(this);
		gridView.setAdapter(adapter);
		
		AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
				// A tap on a video opens the PRO fragment without ticking it; any other item
				// toggles its flag and redraws only that cell.
				if("free".contains("free") && ((InstagramObject)response.objects.get(position)).type.equals(InstagramObject.ObjectType.VIDEO))
					activity.setActiveFragment(BaseActivity.FragmentType.PRO);
				else {
					selected.set(position,!(Boolean)selected.get(position));
					updateView(position);
				}
				
				//tutorial
				if(BaseActivity.preferences.getInt("startUps", 0) > 5 && !BaseActivity.preferences.getBoolean("longTouchHelpShown", false)) {
					// The flag is saved before the dialog opens, so the help appears once, on a
					// start-up count above 5.
					BaseActivity.preferences.edit().putBoolean("longTouchHelpShown", true).commit();
					activity.createLongTouchHelpDialog();
				}
			}
			
		};
		
		gridView.setOnItemClickListener(clickListener);
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView parent, View v,
					int position, long id) {
				
				// A long press opens the photo view for image items; on a video it does nothing,
				// yet returning true still consumes the press.
				if("free".contains("free")){
					if(((InstagramObject)response.objects.get(position)).type.equals(InstagramObject.ObjectType.IMAGE)) {
						InstagramObject object = (InstagramObject)response.objects.get(position);
						activity.setFragmentViewPhotoVisible(object,requestType);
					}
				} else {
					InstagramObject object = (InstagramObject)response.objects.get(position);
					activity.setFragmentViewPhotoVisible(object,requestType);
				}
				return true;
			}
		});
		
		footer = (TextView)view.findViewById(R.id.gridFooter);
		
		TypefaceManager.getInstance(activity).setTypeface(footer);
			
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the load and empties the lists the adapter shares, so no old result or flag
		// outlives the fragment.
		if(currentRequestTask != null)
			currentRequestTask.cancel(true);
		currentRequestTask = null;
		selected.clear();
		response.reset();
		adapter.clear();
		notifyDatasetChanged();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.action_save: {
			save();
			return true;
		}
		case R.id.action_refresh: {
			refresh();
			return true;
		}
		case R.id.action_select_all: {
			for(int index=0; index < selected.size(); index++) {
				// Only image items are ticked; flags on videos keep their value. The loop is
				// bounded by selected, which matches the object count.
				if(("free".contains("free") && ((InstagramObject)adapter.getItem(index)).type.equals(InstagramObject.ObjectType.IMAGE)) ||
						 "free".contains("pro"))
					selected.set(index, true);
			}				
			updateVisibleViews();
			return true;
		}
		case R.id.action_select_none: {
			for(int index=0; index < selected.size(); index++) {
				selected.set(index, false);		
			}			
			updateVisibleViews();
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {		
		// Stored as the enum name so onCreate can rebuild it with valueOf.
		savedInstanceState.putString("type", requestType.toString());
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Cancels a running page load and empties the grid at once, then fetches again with the cache
	 * off.
	 */
	public void refresh() {
		if(currentRequestTask != null)
			currentRequestTask.cancel(true);
		response.reset();
		selected.clear();
		notifyDatasetChanged();
		// Two arguments make the fetch skip the cache; see RequestTask.doInBackground.
		new RequestTask().execute(requestType,RequestType.MORE);
	}
	
	public void requestMoreData() { 
		// A null next cursor means no further page, and a tracked task means one is loading, so
		// repeated calls during a load are ignored.
		if(currentRequestTask == null && response.next != null)
			new RequestTask().execute(RequestType.MORE);
	}

	protected void updateView(int index) {
		int first = gridView.getFirstVisiblePosition();
		int last = gridView.getLastVisiblePosition();
		// Only visible cells have child views, indexed from the first visible position; for
		// example index 14 with first 12 is child 2.
		if(index <= last && index >= first) {				
			ImageView selectionView = (ImageView) gridView.getChildAt(index-first).findViewById(R.id.grid_item_selected);
			if(selectionView != null)
				selectionView.setVisibility(((Boolean)selected.get(index)).booleanValue() ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	protected void updateVisibleViews() {
		int first = gridView.getFirstVisiblePosition();
		int last = gridView.getLastVisiblePosition();
		
		// Redraws the tick on each visible cell after a bulk change to selected.
		for(int index=first; index <= last; index++) {				
			ImageView selectionView = (ImageView) gridView.getChildAt(index-first).findViewById(R.id.grid_item_selected);
			if(selectionView != null)
				selectionView.setVisibility(((Boolean)selected.get(index)).booleanValue() ? View.VISIBLE : View.INVISIBLE);
		}
	}

}
