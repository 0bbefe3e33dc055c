/*
 * Navigation and dialog calls that fragments make on their host, implemented by NavigationActivity
 * and, after detaching, by BaseFragment's no-op navigator. getInstaSaveApp gives fragments the
 * application object.
 */
package bml.prods.instasave.fragments;

import android.content.DialogInterface;

import bml.prods.instasave.InstaSaveApplication;
import bml.prods.instasave.NavigationActivity;
import bml.prods.instasave.model.Media;

public interface PageNavigator {
	public InstaSaveApplication getInstaSaveApp();
	public void showPage(NavigationActivity.Page page);
	public void showMediaDetail(Media m, PhotoListFragment.RequestType rt);
	public void showUserInfo(String userId);
	public void setProgressVisible(boolean progressVisible);
	public void showLongTouchHelp();
	public void onLoginResult(String accessToken);
	public void logout();
	public void showSaveConfirm(int count, DialogInterface.OnClickListener listener);
}
