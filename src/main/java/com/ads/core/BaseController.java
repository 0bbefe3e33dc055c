/*
 * Holds the shared load and interaction logic for ad controllers. load sets state to LOADING and
 * runs an AdLoadTask; onSuccess or onError return it to IDLE, then either storeResponse and
 * showAd, which subclasses override, consume the response, or notifyFailure reports the error.
 * Views are watched through ImpressionManager, and handleClick acts only on a model that the
 * manager has recorded as impressed. The activity is held weakly, so redirects need it to still be
 * alive.
 */
package com.ads.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ads.core.logging.Logger;
import com.ads.core.logging.Logger.Level;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

class BaseController<T extends AdListener> implements AdLoadTask.LoadListener {

	enum LoadState {LOADING, IDLE}
	LoadState state;
	protected T listener;
	/**
	 * Request and response of the last successful load, cleared whenever a new load starts.
	 */
	Pair<AdRequest, AdResponse> loadedResponse = null;
	String placement;
	WeakReference<Activity> activityRef = null;
	ImageLoader imageLoader;
	ImpressionManager viewTracker;
	AdSdk sdk;

	@Deprecated
	BaseController() {
		this(null, null, null);
	}

	BaseController(final Activity initActivity, final String appId, final String placement, final String mediationAdapterNameAndVersion) {
		// Each controller constructs a new AdSdk, which also becomes the static instance that
		// AdRequest.metaJson reads.
		sdk = new AdSdk(initActivity);
		sdk.setAppId(appId);
		sdk.setMediationAdapter(mediationAdapterNameAndVersion);
		viewTracker = new ImpressionManager();
		this.placement = placement;
		state = LoadState.IDLE;

		if (initActivity != null) {
			attachActivity(initActivity);
		}
	}

	BaseController(final Activity initActivity, final String appId, final String placement) {
		this(initActivity, appId, placement, "");
	}

	/**
	 * Image loading and redirects both depend on this; without an activity, imageLoader stays
	 * null.
	 */
	void attachActivity(final Activity activity) {
		imageLoader = new ImageLoader(activity);
		activityRef = new WeakReference<>(activity);
	}

	void load(int slots, boolean preloading) {
		try {
			// A call made while a load is running, or with fewer than one slot, is silently
			// ignored.
			if (state != LoadState.LOADING && slots >= 1) {
				loadedResponse = null;
				AdLoadTask adTask = new AdLoadTask(sdk.getAppId(), 
						new AdRequest(placement, slots, preloading, sdk.getStorage()), this, HttpClientFactory.createHttpClient());
				// Set before the task starts, so a second call cannot start an overlapping load.
				state = LoadState.LOADING;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					adTask.executeOnExecutor(AdSdk.executor);
				} else {
					adTask.execute();
				}
			}
		} catch (Exception e) {
            // Failures while building the request or task are only logged, and no listener
            // callback fires.
            Logger.log(Level.ERROR, "Could not load Ad for placement: " + placement, "BaseController", e, "Placement", placement);
        }
	}

	@Override
	public final void onSuccess(AdRequest req, AdResponse resp) {
		// State is reset before any callback, so a listener may start another load from inside it.
		state = LoadState.IDLE;
		// A response with no ads is treated as a generic failure. A preloading request is only
		// stored; otherwise it is also shown.
		if (resp != null && resp.getAds() != null && resp.getAds().length() != 0) {
			storeResponse(req, resp);
			if (!req.preloading) {
				showAd(req, resp);
			}
		} else {
			notifyFailure(req, AdError.GENERIC, new Exception("Null Response OR Response without a slot"));
            Logger.log(Level.WARN, "Loaded Ads are empty for placement: " + placement, "BaseController", null, "Placement", placement);
        }
	}

	@Override
	public final void onError(AdRequest req, AdError error, Exception e) {
		state = LoadState.IDLE;
		notifyFailure(req, error, e);
	}

	void storeResponse(AdRequest req, AdResponse resp) {
		loadedResponse = new Pair<>(req, resp);
	}

	void showAd(AdRequest req, AdResponse resp) {
		// default implementation is no operation
	}

	/**
	 * When an error is given, logs the serialized request, falling back to an empty string if
	 * serialization throws. The listener is told in either case.
	 */
	void notifyFailure(AdRequest req, AdError error, Exception e) {
		if (error != null) {
			String jsonReq = "";
			try {
				jsonReq = req.toJson().toString();
			} catch (Exception x) {
			}
			Logger.log(Level.ERROR, "onLoadAdFail", "BaseController", e, "Request", jsonReq, "AdError", error.toString());
		}
		if (listener != null) {
			listener.onAdError(error);
		}
	}

	void observeView(View view, AdModel model) {
		try {
			viewTracker.trackImpression(this, model, view, createVisibilityTracker());
		} catch (Exception e) {
			Logger.log(true, Level.ERROR, "Fail to observe View", "BaseController", e);
		}
	}

	/**
	 * Returns true only when a redirect was attempted without throwing. Clicks on a null view or
	 * on a model not yet impressed are refused with a warning, and nothing is tracked.
	 */
	boolean handleClick(AdModel model, View view) {
		boolean clicked = false;

		if (model == null) {
			Logger.log(Level.ERROR, "Could not click empty model");
		} else if (view == null || !viewTracker.isImpressed(model)) {
			Logger.log(Level.WARN, "Could not perform click on view that doesn't fulfil the visibility conditions"
					, "BaseController.handleClick", null
					, "visibilityCondition", view == null ? "null" : createVisibilityTracker().toString()
			);
		} else {
			String redirect_url = model.getDestinationUrl();
			boolean redirected = false;
			if (TextUtils.isEmpty(redirect_url)) {
				Logger.log(Level.ERROR, "Could not redirect to URL because: URL is empty");
			} else if (activityRef == null || activityRef.get() == null) {
				Logger.log(Level.WARN, "Could not redirect to URL because Activity is not available");
			} else {
				Activity act = activityRef.get();

				try {
					Intent i = new Intent(act, RedirectActivity.class);
					i.putExtra("URL", redirect_url);
					// Prefers RedirectActivity. If it cannot be resolved or started, falls back to
					// a support fragment on a FragmentActivity, a browser intent before Honeycomb,
					// or a framework fragment otherwise.
					if (AdUtils.canHandleIntent(act, i)) {

						try {
							act.startActivity(i);
							redirected = true;
						} catch (ActivityNotFoundException e) {
						}
					}

					if (!redirected) {
						boolean isFragmentActivity = false;

						try {
							isFragmentActivity = (act instanceof FragmentActivity);
						} catch (Exception e) {
						}

						if (isFragmentActivity) {
							// for support so utilize the fragment from support v4 with the fragment activity
							RedirectFragmentCompat af = RedirectFragmentCompat.newInstance(redirect_url);
							FragmentManager man = ((FragmentActivity) act).getSupportFragmentManager();
							FragmentTransaction trans = man.beginTransaction();
							trans.add(android.R.id.content, af, "AVOCARROT_REDIRECT_FRAGMENT").commit();

						} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect_url));
							act.startActivity(browse);
						} else {
							RedirectFragment af = RedirectFragment.newInstance(redirect_url);
							android.app.FragmentManager man = act.getFragmentManager();
							android.app.FragmentTransaction trans = man.beginTransaction();
							trans.add(android.R.id.content, af, "AVOCARROT_REDIRECT_FRAGMENT").commit();
						}
					}

					// Reached once any path above ran without an exception, so the fallbacks also
					// count as redirected.
					redirected = true;
				} catch (Exception e) {
					Logger.log(Level.ERROR, "Could not redirect to URL", "BaseController.handleClick", e, "URL", redirect_url);
				}

				// Click trackers fire on a new thread, and onAdClicked is sent even if the
				// redirect threw.
				if (model.getClickTrackers() != null && model.getClickTrackers().size() > 0) {
					Thread thread = new Thread(new UrlTracker(model.getClickTrackers()));
					thread.start();
				}

				if (listener != null) {
					listener.onAdClicked();
				}
				clicked = redirected;
			}
		}

		return clicked;
	}

	void notifyViewBound(View boundView, AdModel model) {
		if (listener != null) {
			listener.onAdImpression();
		}
	}

	/**
	 * The percentage and minimum time come from the placement's dynamic config, falling back to
	 * the global defaults.
	 */
	ImpressionCriteria createVisibilityTracker() {
		return new ImpressionCriteria(
				DynamicConfig.getIntOrDefault (placement, DynamicConfig.ConfigKey.VISIBILITY_PERCENTAGE, DynamicConfig.getDefaultInt (DynamicConfig.ConfigKey.VISIBILITY_PERCENTAGE)),
				DynamicConfig.getIntOrDefault (placement, DynamicConfig.ConfigKey.VISIBILITY_MIN_TIME, DynamicConfig.getDefaultInt (DynamicConfig.ConfigKey.VISIBILITY_MIN_TIME)));
	}

	/**
	 * Each extra field is matched by its id to a view under rootView and bound according to its
	 * type. A missing id mapping or any other failure skips only that field.
	 */
	void bindFields(View rootView, HashMap<String, Integer> viewIds, List<AdField> adFields) {
		if (rootView != null && adFields != null && viewIds != null) {
			for (AdField field : adFields) {
				try {
					View view = rootView.findViewById(viewIds.get(field.getId()));
					if (view != null) {
						switch (field.getType()) {
							case TEXT:
								if (view instanceof TextView) {
									((TextView) view).setText(field.getValue());
								}
								break;

							case IMAGE:
								if (view instanceof ImageView) {
									imageLoader.load(field.getValue(), (ImageView)view);
								}
								break;
						}
					}

				} catch (Exception e) {
				}
			}
		}
	}

}
