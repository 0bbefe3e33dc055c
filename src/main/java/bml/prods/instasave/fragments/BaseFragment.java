/*
 * Base for the app's fragments: on attach it takes the host activity as its PageNavigator and
 * caches the application, and after the activity is created it reports the screen name to the
 * tracker and sets the progress indicator. On detach the navigator is switched to a no-op
 * implementation, so calls made after detaching do nothing instead of reaching a gone activity.
 */
package bml.prods.instasave.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import bml.prods.instasave.InstaSaveApplication;
import bml.prods.instasave.NavigationActivity;
import bml.prods.instasave.model.Media;

abstract public class BaseFragment extends Fragment {

	protected PageNavigator navigator;
	protected InstaSaveApplication app;
	
	protected abstract String getScreenName();
	/**
	 * The returned value goes straight to setProgressVisible when the activity is created;
	 * subclasses override it to change that.
	 */
	public boolean isAutoNavigate() {
		return true;
	}

	//Dummy methods
	private PageNavigator emptyNavigator = new PageNavigator() {
		@Override
		public InstaSaveApplication getInstaSaveApp() {
			// Keeps serving the application cached at attach time, so fragments still get it after
			// detaching.
			return app;
		}
		
		@Override
		public void showSaveConfirm(int count, DialogInterface.OnClickListener listener) {}
		@Override
		public void showPage(NavigationActivity.Page page) {}
		@Override
		public void showMediaDetail(Media m, PhotoListFragment.RequestType rt) {}
		@Override
		public void showUserInfo(String userId) {}
		@Override
		public void setProgressVisible(boolean progressVisible) {}
		@Override
		public void  showLongTouchHelp() {}
		@Override
		public void onLoginResult(String accessToken) {}
		@Override
		public void logout() {}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement PageNavigator, otherwise this cast throws ClassCastException.
		navigator = (PageNavigator)activity;
		app = navigator.getInstaSaveApp();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		navigator = emptyNavigator;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String screenName = getScreenName();
		// A null or empty screen name skips tracking for that fragment.
		if(screenName != null && screenName.length() > 0) {
			app.getTracker().setScreenName(screenName);
		}
		navigator.setProgressVisible(isAutoNavigate());
	}
}
