/*
 * Base for fragments that fetch data of type T through the app's RequestManager and keep a pending
 * request alive across stop and start. onCreate builds one callback that clears the loading flag
 * and forwards to onResponse or onError. Subclasses call load or startSearch, which set loading,
 * and store the returned request id in requestId. onStop detaches the callback by that id while a
 * request is pending, and onStart reattaches it or calls load when nothing has loaded. handleError
 * turns an error into a toast and logs out on HTTP authentication errors.
 */
package bml.prods.instasave.fragments;

import android.os.Bundle;
import android.widget.Toast;

import bml.prods.instasave.R;
import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.rest.service.RequestError;
import bml.prods.instasave.rest.service.RequestManager;

public abstract class RequestFragment<T> extends BaseFragment {

	protected String accessToken;
	protected RequestManager service;

	protected T data;
	protected boolean loading;
	protected int requestId;
	protected RequestManager.ResponseListener<T> callback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loading = false;
		service = app.getRequestManager();
		accessToken = app.getAccessToken();
		callback = new RequestManager.ResponseListener<T>() {
			@Override
			public void onSuccess(IGResponse<T> response) {
				loading = false;
				onResponse(response);
			}

			@Override
			public void onError(RequestError error) {
				loading = false;
				RequestFragment.this.onError(error);
			}
		};
	}

	@Override
	public void onStart() {
		super.onStart();
		// A request still pending from before onStop gets the same callback back by id, so its
		// result is not sent again.
		if (loading) {
			service.registerListener(requestId, callback);
		} else if (isEmpty()) {
			load();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (loading) {
			service.removeListener(requestId);
		}
	}

	/**
	 * Populate the data for this fragment.
	 */
	protected void load() {
		// Overrides call this through super to mark loading, then start a request and store its id
		// in requestId.
		loading = true;
	}

	/**
	 * Perform the search requested
	 * @param query The query to search for.
	 */
	protected void startSearch(String query) {
		loading = true;
	}

	protected abstract void onResponse(IGResponse<T> response);

	protected abstract void onError(RequestError error);

	protected abstract boolean isEmpty();

	protected void handleError(RequestError error, boolean toast) {
		if (toast) {
			String message;
			switch (error.getKind()) {
				case NETWORK:
					message = getResources().getString(R.string.instagram_bad_connection);
					break;
				case HTTP:
					// A message containing APINotAllowedError gets the private-account text; any
					// other HTTP error is formatted with its code and message.
					message = error.getMessage().contains("APINotAllowedError") ? getResources().getString(R.string.instagram_private_account) :
							String.format(getResources().getString(R.string.instagram_response_error), error.getCode(), error.getMessage());
					break;
				case CONVERSION:
					message = getResources().getString(R.string.instagram_malformed_response);
					break;
				default:
					message = error.getMessage();
					break;
			}
			// The callback can fire after the fragment is detached, and in that case there is no
			// activity to show a toast on.
			if (isAdded()) {
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
		}
		// This check runs whether or not a toast was shown: any HTTP error whose message mentions
		// OAuth or Authentication logs the user out.
		if (error.getKind().equals(RequestError.ErrorKind.HTTP) && (error.getMessage().contains("OAuth") || error.getMessage().contains("Authentication"))) {
			navigator.logout();
		}
	}
}
