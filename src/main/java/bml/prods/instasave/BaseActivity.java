/*
 * Abstract activity base that sets up the saving folder, counts start-ups, and switches the main
 * fragment container between login, photo lists, the pro screen and a full photo view. Shared
 * preferences are kept in a static field and hold the access token, the save path, the start-up
 * count and the "rated" flag. Only the login screen is shown while no access token is stored. The
 * options menu opens dialogs for the save path and about info, clears the file cache, or logs out.
 * Subclasses provide the dialog shown after saving.
 */
package bml.prods.instasave;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import bml.prods.instasave.fragments.FragmentListPhotos;
import bml.prods.instasave.fragments.FragmentLogin;
import bml.prods.instasave.fragments.FragmentLowBar;
import bml.prods.instasave.fragments.FragmentViewBig;
import bml.prods.instasave.images.FileCache;
import bml.prods.instasave.instagramapi.InstagramObject;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

public abstract class BaseActivity extends ActionBarActivity
{
	/**
	 * setActiveFragment passes ordinals of this enum to the photo list fragment, so reordering the
	 * constants changes which list it shows.
	 */
	public enum FragmentType {FEED, OWN, LIKED, POPULAR, LOGIN, PRO}
	
	public static final String ACCESS_TOKEN_PREF = "accessToken";
	protected static final String FOLDER = "InstaSave";
	protected static final String FEED_FOLDER = "feed";
	protected static final String OWN_FOLDER = "own";
	protected static final String FAVS_FOLDER = "likes";
	protected static final String POP_FOLDER = "popular";
	
	/**
	 * Compared in setActiveFragment to skip replacing the fragment already on screen.
	 */
	protected FragmentType activeFragment;

	
	protected FragmentManager fragmentManager;
	/**
	 * Static, so it is reassigned every time a subclass runs onCreate.
	 */
	public static SharedPreferences preferences;


	private void createAboutDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// If the package info cannot be read, the method returns without showing a dialog.
		PackageInfo pinfo = null;
		try
		{
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return;
		}
		
		
		
		// The about_dialog string is a format that receives the version name.
		builder.setTitle(R.string.app_name)
			.setMessage(String.format(getString(R.string.about_dialog), pinfo.versionName));
		builder.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.rate_button, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				rateOnMarket();
				Analytics.getGaTracker(BaseActivity.this)
				.send(new HitBuilders.EventBuilder()
					.setCategory(Analytics.EVENT_CATEGORY_RATE)
					.setAction("AboutDialogButtonClick")
					.build()
				);
			}
		});
		
		// The message TextView can be found only once show has built the dialog's views, so the
		// centering has to come after show.
		AlertDialog alert = builder.show();
		TextView messageText = (TextView)alert.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}
	
	private void createPathDialog()
	{
		// onCreate always stores a default, so this is normally not null.
		String path = preferences.getString("path", null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name)
			.setMessage(String.format(getString(R.string.saving_to), path));
		builder.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.change, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Opens the directory chooser; the chosen folder comes back through
				// onActivityResult.
				setPath();
			}
		});
		
		AlertDialog alert = builder.show();
		TextView messageText = (TextView)alert.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}
	
	public void createLongTouchHelpDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.long_touch_help);
		builder.setPositiveButton(R.string.ok, null);
		
		AlertDialog alert = builder.show();
		TextView messageText = (TextView)alert.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}
	
	public abstract void createSaveFinishDialog();
	
	public void logout()
	{
		// With the token removed, setActiveFragment would pick LOGIN whatever type it was given.
		preferences.edit().remove(ACCESS_TOKEN_PREF).commit();
		Toast.makeText(this, R.string.logged_out, Toast.LENGTH_LONG).show();
		setActiveFragment(FragmentType.LOGIN);
	}
	
	public void onAccessTokenRetrieved(String accessToken)
	{
		if(accessToken != null)
			preferences.edit().putString(ACCESS_TOKEN_PREF, accessToken).commit();
		else
			Toast.makeText(this, R.string.instagram_login_error, Toast.LENGTH_LONG).show();
		
		// When accessToken is null nothing is stored, so unless an older token exists,
		// setActiveFragment switches to LOGIN instead of FEED.
		setActiveFragment(FragmentType.FEED);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 matches the one used by setPath.
		if (requestCode == 0) {
			// result of the directory chooser: a folder was selected
			if (resultCode == 1) {
				// The chosen folder replaces the stored "path" that later save dialogs and the
				// next chooser start from.
				String path = (String)data.getExtras().get("selected_dir");
				preferences.edit().putString("path", path).commit();
				Toast.makeText(this, String.format(getString(R.string.saving_to), path), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		fragmentManager = getSupportFragmentManager();
		
		preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		String path = preferences.getString("path", null);
		
		// Default folder on first run: the public Pictures directory plus "/InstaSave".
		if(path == null)
		{
			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + FOLDER;
			preferences.edit().putString("path", path).commit();
		}
		
		// Counts every onCreate, including recreation after a configuration change.
		// ConcreteSaveImagesTask uses this count to decide when rating may be offered.
		int startUps = preferences.getInt("startUps", 0);
		preferences.edit().putInt("startUps", startUps + 1).commit();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The next getGaTracker call builds a new tracker.
		Analytics.clearTracker();
		activeFragment = null;
		fragmentManager = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true; any other item goes to the superclass.
		switch(item.getItemId())
		{
			case R.id.action_save_path:
				createPathDialog();
				break;
				
			case R.id.action_clear_cache:
				FileCache f = new FileCache(this);
				f.clear();
				Toast.makeText(this, getString(R.string.cache_cleared), Toast.LENGTH_LONG).show();
				break;
				
			case R.id.action_logout:
				logout();
				break;
				
			case R.id.action_about:
				createAboutDialog();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reports to analytics when the activity becomes visible, paired with reportActivityStop
		// in onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	@Override
	public boolean onSupportNavigateUp()
	{
		// Returns from the full photo view, which setFragmentViewPhotoVisible placed on the back
		// stack.
		fragmentManager.popBackStack();
		return true;
	}
	
	protected void rateOnMarket()
	{	
		String url = "market://details?id=" + getApplicationContext().getPackageName();
		// The gplay and aptoide flavors use the same market URL as the default; only amazon
		// flavors switch to the amzn scheme.
		if (BuildConfig.FLAVOR.contains("gplay") || BuildConfig.FLAVOR.contains("aptoide"))
		{
			url = "market://details?id=";
			url = url + getApplicationContext().getPackageName();
		}
		else if (BuildConfig.FLAVOR.contains("amazon"))
		{
			url = "amzn://apps/android?p=" + getApplicationContext().getPackageName();
		}
		
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			startActivity(intent);
		}
		catch(ActivityNotFoundException ex)
		{
			Toast.makeText(this, "Sorry, unable to find market app", Toast.LENGTH_LONG).show();
		}

		// Set even when no store app was found, which stops later rating prompts from
		// ConcreteSaveImagesTask.
		preferences.edit().putBoolean("rated", true).commit();
	}
	
	public void setActiveFragment(FragmentType type)
	{
		// With no stored token, any requested type becomes LOGIN.
		if(preferences.getString(ACCESS_TOKEN_PREF, null) == null)
			type = FragmentType.LOGIN;
		
		// Asking again for the screen already shown does nothing, including the low-bar update.
		if(type != activeFragment)
		{		
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			
			if(type.equals(FragmentType.OWN) || type.equals(FragmentType.LIKED) || type.equals(FragmentType.POPULAR) || type.equals(FragmentType.FEED))
			{
				FragmentListPhotos newFragment = new FragmentListPhotos();
				Bundle args = new Bundle();
			    // The list fragment gets the type as an ordinal under "type".
			    args.putInt("type", type.ordinal());
			    newFragment.setArguments(args);
				
				// replace is used without a back stack entry, so back does not return to the
				// previous list.
				transaction.replace(R.id.fragmentContainer, newFragment);
			}
			else if(type.equals(FragmentType.PRO))
			{
				FragmentPro newFragment = new FragmentPro();
				transaction.replace(R.id.fragmentContainer, newFragment);
			}
			else if(type.equals(FragmentType.LOGIN))
			{
				FragmentLogin newFragment = new FragmentLogin();
				transaction.replace(R.id.fragmentContainer, newFragment);
			}
			
			// Set before commit. commit runs the transaction later, but later calls already see
			// the new type.
			activeFragment = type;
			transaction.commit();
			
			// The low bar must already be placed in R.id.fragmentLowbar; the button matching the
			// final type, possibly LOGIN, gets selected.
			FragmentLowBar lowBar = (FragmentLowBar)fragmentManager.findFragmentById(R.id.fragmentLowbar);
			lowBar.selectButton(type);
		}
	}
	
	public void setFragmentViewPhotoVisible(InstagramObject o, FragmentListPhotos.RequestType type)
	{
		FragmentViewBig newFragment = new FragmentViewBig();
		
		Bundle args = new Bundle();
	    args.putSerializable("instagramObject", o);
	    args.putInt("requestType", type.ordinal());
	    newFragment.setArguments(args);
		
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Added to the back stack so Up (onSupportNavigateUp) or back returns to the list it came
		// from.
		transaction.addToBackStack(null);
		transaction.replace(R.id.fragmentContainer, newFragment);
		transaction.commit();
	}
	
	protected void setPath()
	{
		Intent chooserIntent = new Intent(this, DirectoryChooserActivity.class);

		chooserIntent.putExtra("directory_name", FOLDER);
		// The chooser opens at the current save folder.
		chooserIntent.putExtra("start_directory", preferences.getString("path", null));

		// Request code 0 is the one onActivityResult checks.
		startActivityForResult(chooserIntent, 0);
	}
	
}
