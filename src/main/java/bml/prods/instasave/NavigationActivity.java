/*
 * Hosts the app's pages in one fragment container and carries out the navigation calls that
 * fragments make through PageNavigator. Top-level pages from showPage clear the back stack and
 * replace the container, while media detail and user profiles are pushed on the back stack so Back
 * or Up returns to the list beneath. currentPage records the last top-level page, survives
 * recreation by its enum ordinal and lets showPage skip a page that is already shown. Without an
 * access token in the application, showPage always shows the login page. Subclasses supply the
 * layout, which needs the fragment container and the low bar fragment.
 */
package bml.prods.instasave;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import bml.prods.instasave.fragments.FragmentLowBar;
import bml.prods.instasave.fragments.LoginFragment;
import bml.prods.instasave.fragments.MediaViewFragment;
import bml.prods.instasave.fragments.PageNavigator;
import bml.prods.instasave.fragments.PhotoListFragment;
import bml.prods.instasave.fragments.SearchFragment;
import bml.prods.instasave.fragments.UserProfileFragment;
import bml.prods.instasave.model.Media;

public abstract class NavigationActivity extends AppCompatActivity implements PageNavigator {
    protected Page currentPage;
    protected FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        fragmentManager = getSupportFragmentManager();
        // Any push or pop of detail fragments re-evaluates the Up arrow, so it appears exactly
        // while something is on the back stack.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateHomeButton();
            }
        });

        // After recreation the fragment manager restores the fragments itself, so only the page
        // marker is read back; a first start shows the feed, or login when no token is stored.
        if(savedInstanceState != null) {
            // Depends on the Page declaration order, because the marker was saved as an ordinal;
            // reordering constants would restore a different page from an old saved state.
            currentPage = Page.values()[savedInstanceState.getInt("activeFragment")];
            updateHomeButton();
        } else {
            showPage(Page.FEED);
        }

        // The false flag applies the preference defaults only when they have not been applied
        // before, leaving user choices intact.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }

    private void updateHomeButton() {
        boolean isBackStack = fragmentManager.getBackStackEntryCount() > 0;
        ActionBar ab = getSupportActionBar();
        if(ab != null)
            ab.setDisplayHomeAsUpEnabled(isBackStack);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getInstaSaveApp().getTracker().reportActivityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getInstaSaveApp().getTracker().reportActivityStart(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up undoes one pushed detail or profile; the back stack listener then hides the arrow
        // when the stack is empty.
        fragmentManager.popBackStack();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // currentPage is set by showPage during onCreate, so it is non-null by the time state is
        // saved.
        outState.putInt("activeFragment", currentPage.ordinal());
    }

    /**
     * FEED to PRO and LOGIN are top-level pages; USER_INFO and VIEW_BIG only serve as fragment
     * tags for pushed detail screens.
     */
    public enum Page {
        FEED, OWN, LIKED,
        SEARCH,
        LOGIN, PRO, USER_INFO, VIEW_BIG
    }

    @Override
    public void showPage(Page page) {
        try {
            // Pops until popBackStackImmediate reports nothing left, so every detail screen is
            // gone before the top-level page is chosen; an IllegalStateException from popping is
            // swallowed and navigation continues.
            while(fragmentManager.popBackStackImmediate()) {}
        } catch(IllegalStateException e) {}

        //In welchem State befinden wir uns? Eingeloggt?
        if(getInstaSaveApp().getAccessToken() == null) {
            page = Page.LOGIN;
        }

        //Neue Seite ungleich aktueller Seite?
        if(page != currentPage) {
            FragmentLowBar lowBar = (FragmentLowBar)fragmentManager.findFragmentById(R.id.fragmentLowbar);

            //Transaktion starten
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Each tab page also selects its button in the low bar, using the same indices
            // FragmentLowBar assigns: feed 0, search 1, own 2, liked 3, pro 4; login leaves the
            // selection alone.
            if(page.equals(Page.OWN)) {
                ft.replace(R.id.fragmentContainer, PhotoListFragment.newInstance(PhotoListFragment.RequestType.OWN), page.toString());
                lowBar.setSelectedIndex(2);
            } else if(page.equals(Page.LIKED)) {
                ft.replace(R.id.fragmentContainer, PhotoListFragment.newInstance(PhotoListFragment.RequestType.LIKED), page.toString());
                lowBar.setSelectedIndex(3);
            } else if(page.equals(Page.FEED)) {
                ft.replace(R.id.fragmentContainer, PhotoListFragment.newInstance(PhotoListFragment.RequestType.FEED), page.toString());
                lowBar.setSelectedIndex(0);
            } else if(page.equals(Page.SEARCH)) {
                ft.replace(R.id.fragmentContainer, SearchFragment.newInstance(), page.toString());
                lowBar.setSelectedIndex(1);
            } else if(page.equals(Page.PRO)) {
                ft.replace(R.id.fragmentContainer, ProFragment.newInstance(), page.toString());
                lowBar.setSelectedIndex(4);
            } else if(page.equals(Page.LOGIN)) {
                ft.replace(R.id.fragmentContainer, LoginFragment.newInstance(), page.toString());
            }

            currentPage = page;
            // Commits even when the activity state has already been saved, where a plain commit
            // would throw; the change may then be missing after restore.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void showMediaDetail(Media m, PhotoListFragment.RequestType rt) {
        MediaViewFragment f = MediaViewFragment.newInstance(m, rt);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Recording the transaction lets Back or Up undo the replace and bring back the list
        // fragment; currentPage is left unchanged.
        ft.addToBackStack(null);
        ft.replace(R.id.fragmentContainer, f, Page.VIEW_BIG.toString());
        ft.commit();
    }

    @Override
    public void showUserInfo(String userId) {
        UserProfileFragment f = UserProfileFragment.newInstance(userId);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.addToBackStack(null);
        ft.replace(R.id.fragmentContainer, f, Page.USER_INFO.toString());
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_preferences:
            {
                Intent i = new Intent(this, PreferencesActivity.class);
                startActivity(i);
                return true;
            }
            case R.id.action_logout:
            {
                logout();
                return true;
            }
            case R.id.action_about:
            {
                showAboutDialog();
                return true;
            } 
            default:
             return super.onOptionsItemSelected(item);	
        }
    }
    
    private void showAboutDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	PackageInfo pinfo;
    	try {
    		// Without package info there is no version name to show, so no dialog appears at all.
    		pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    	} catch(PackageManager.NameNotFoundException nnfe) {
			return;
    	}
    	builder.setTitle(R.string.app_name).setMessage(String.format(getString(R.string.about_dialog), pinfo.versionName));
    	builder.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.rate_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rateApp();
			}
		});
		AlertDialog d = builder.show();
		// The message view exists only once the dialog is shown, so centring has to follow show().
		TextView messageText = (TextView)d.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	@Override
	public void showLongTouchHelp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.app_name);
    	builder.setMessage(R.string.long_touch_help);
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog d = builder.show();
		TextView messageText = (TextView)d.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	@Override
	public void showSaveConfirm(int count, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(String.format(getString(R.string.save_selected), count, getInstaSaveApp().getSavePath()));
    	builder.setPositiveButton(R.string.yes, listener);
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	protected abstract int getLayoutResId();

	protected void rateApp() {
		Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// The new-task flag opens the store in a separate task from this activity.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(goToMarket);
		} catch(ActivityNotFoundException e) {
			Toast.makeText(this, "Sorry, unable to find market app", Toast.LENGTH_LONG).show();
		}
		// The rated flag is written even when no store app was found; commit writes the preference
		// synchronously.
		getInstaSaveApp().getPreferences().edit().putBoolean("rated", true).commit();
	}

	public void logout() {
        // Clearing the token first makes showPage's token check land on login regardless of the
        // page asked for.
        getInstaSaveApp().setAccessToken(null);
        Toast.makeText(this, R.string.logged_out, Toast.LENGTH_LONG).show();
		showPage(Page.LOGIN);      	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onLoginResult(String token) {
		// Feed is requested on both paths; when no token was obtained, showPage's token check
		// sends the user back to login.
		if(token != null) {
			getInstaSaveApp().setAccessToken(token);
		} else {
	        Toast.makeText(this, R.string.instagram_login_error, Toast.LENGTH_LONG).show();
		}
		showPage(NavigationActivity.Page.FEED);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Consume the menu key on LG devices; the menu is opened in onKeyUp
		if(keyCode == KeyEvent.KEYCODE_MENU && ("LGE".equalsIgnoreCase(Build.BRAND) || "LGE".equalsIgnoreCase(Build.MANUFACTURER))) {
			// Returning true marks the key-down consumed so the default menu handling does not run
			// before the key-up below.
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		//Open the options menu ourselves when the menu key is released on LG devices
		if(keyCode == KeyEvent.KEYCODE_MENU && ("LGE".equalsIgnoreCase(Build.BRAND) || "LGE".equalsIgnoreCase(Build.MANUFACTURER))) {
			openOptionsMenu();
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void setProgressVisible(boolean visible) {}
	
	/**
	 * The cast requires the manifest to declare InstaSaveApplication as the application class.
	 */
	@Override
	public InstaSaveApplication getInstaSaveApp() {
		return (InstaSaveApplication)getApplication();
	}
}
