/*
 * Shows full-screen interstitial ads as a carousel overlay on the attached activity. After a
 * successful load, storeResponse turns each valid ad into an AdModel, warms images for a preload
 * request and reports onAdLoaded. showAd then builds a CarouselContainer from the dynamic layout
 * and adds it to the content view, either directly or inside a tagged fragment. onBind, the
 * CarouselBindListener callback, fills a ViewHolder, wires the close and redirect clicks and
 * starts impression tracking. dismiss removes the overlay and reports onAdClosed.
 */
package com.ads.core;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ads.binding.ViewBinding;
import com.ads.core.logging.Logger;
import com.ads.core.logging.Logger.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class InterstitialController extends BaseController<InterstitialListener> implements CarouselBindListener {
	/**
	 * The same tag is used to add the overlay fragment and to find it again.
	 */
	final String fragmentTag = "AVOCARROT_INTERSTITIAL_FRAGMENT";
	CarouselContainer overlayView;
	List<AdModel> models = null;
	boolean dynamicLayout = true;

	public InterstitialController(Activity initActivity, final String appId, final String placement) {
		super(initActivity, appId, placement);
	}

	@Override
    void storeResponse(AdRequest req, AdResponse resp) {
		super.storeResponse(req, resp);

		// Ads that fail isValid are skipped. If none remain, models becomes null, an error is
		// logged and onAdLoaded is not sent.
		if (resp.getAds() != null && resp.getAds().length() > 0) {
			models = new ArrayList<AdModel>();
			int len = resp.getAds().length();

			for (int i = 0; i < len; ++i) {
				AdModel m = new AdModel(resp.getAds().optJSONObject(i));
				if (m != null && m.isValid()) {
					models.add(m);
				}
			}
		}

		if (models == null || models.size() < 1) {
			models = null;
			Logger.log(Level.ERROR, "Could not create Model ", "AcmeInterstitial.onLoadAdDone", null, "RequestID", resp.getRequestId());
		} else {
			// For a preload request, only the first model's images are warmed.
			if (req.preloading) {
				imageLoader.preload(models.get(0).getIconImage().getUrl());
				imageLoader.preload(models.get(0).getImage().getUrl());
			}

			if (listener != null) {
				listener.onAdLoaded();
			}
		}
	}

	@Override
    void showAd(AdRequest req, AdResponse resp) {
		super.showAd(req, resp);

		if (models == null || models.size() == 0) {
			Logger.log(Level.ERROR, "Call displayAd without create a model");
		} else {
			JSONObject dynamicLayout = resp.getDynamicLayout();
			// Falls back to the layout cached for this placement and orientation when the response
			// carries none; with neither, nothing is shown.
			if (dynamicLayout == null) dynamicLayout = JsonCache.get(placement, req.deviceInfo.orientation);
			if (dynamicLayout == null) {
				Logger.log(Level.ERROR, "Cannot Create Interstitial without Dynamic Layout");
			} else {
				overlayView = new CarouselContainer(activityRef.get(), ViewHolder.class, dynamicLayout, models, this, this.dynamicLayout);
				overlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// Focus lets the overlay receive the back key through keyListener.
				overlayView.setFocusableInTouchMode(true);
				overlayView.requestFocus();
				overlayView.setOnKeyListener(keyListener);

				// Before Honeycomb the overlay is added straight to the content view. Later
				// versions wrap it in a fragment tagged fragmentTag so that dismiss can find it.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					ViewGroup viewGroup = (ViewGroup) activityRef.get().findViewById(android.R.id.content);
					viewGroup.addView(overlayView);
				} else {
					ViewFragment af = ViewFragment.newInstance(overlayView);
					FragmentManager man = activityRef.get().getFragmentManager();
					FragmentTransaction trans = man.beginTransaction();
					trans.add(android.R.id.content, af, fragmentTag).commit();
				}

				if (listener != null) {
					listener.onAdShown();
				}
			}
		}
	}

	/**
	 * Removes the overlay from its parent and, from Honeycomb on, the tagged fragment, ignoring
	 * any failures. onAdClosed is sent even when no overlay was showing.
	 */
	void dismiss() {
		if (overlayView != null) {
			try {
				ViewGroup viewGroup = (ViewGroup) overlayView.getParent();
				viewGroup.removeView(overlayView);
			} catch (Exception e) {
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// for API level >= 11 remove fragment
				try {
					FragmentManager fm = activityRef.get().getFragmentManager();
					Fragment oldAd = fm.findFragmentByTag(fragmentTag);
					if (oldAd != null) {
						FragmentTransaction transaction = fm.beginTransaction();
						transaction.remove(oldAd).commit();
					}
				} catch (Exception e) {
				}
			}
			overlayView = null;
		}

		if (listener != null) {
			listener.onAdClosed();
		}
	}

	@Override
	public ImpressionCriteria createVisibilityTracker() {
		// Unlike the base class, the visibility percentage defaults to 100 when the placement sets
		// none.
		return new ImpressionCriteria(DynamicConfig.getIntOrDefault(placement, DynamicConfig.ConfigKey.VISIBILITY_PERCENTAGE, 100),
				DynamicConfig.getIntOrDefault(placement, DynamicConfig.ConfigKey.VISIBILITY_MIN_TIME, DynamicConfig.getDefaultInt(DynamicConfig.ConfigKey.VISIBILITY_MIN_TIME)));
	}

	@Override
	public void onBind(View view, final AdModel model, int position, int total) {
		// A view without a ViewHolder tag gets no content bound but is still tracked for
		// impressions.
		Object holderObj = view.getTag();
		if (holderObj instanceof ViewHolder) {
			final ViewHolder holder = (ViewHolder) holderObj;

			if (holder.titleView != null) {
				holder.titleView.setText(model.getHeadline());
			}

			if (holder.descriptionView != null) {
				holder.descriptionView.setText(model.getSubHeadline());
			}

			if (holder.ctaButton != null) {
				holder.ctaButton.setText(model.getCtaText());
			}

			if (holder.closeButton != null) {
				holder.closeButton.setOnClickListener(clickListener);
			}

			if (holder.redirectArea != null) {
				holder.redirectArea.setOnClickListener(new ClickListener(view, model));
			}

			if (holder.imageView != null) {
				imageLoader.load(model.getImage().getUrl(), holder.imageView);
			}

			if (holder.iconView != null) {
				imageLoader.load(model.getIconImage().getUrl(), holder.iconView);
			}

			// The rating image is fetched only for a non-negative rating. If loading fails, the
			// view is hidden but keeps its space.
			if (holder.ratingView != null) {
				if (!TextUtils.isEmpty(model.getRatingImageUrl())) {
					imageLoader.load(model.getRatingImageUrl(), new ImageCallback() {
						@Override
						public void onLoaded(String imageUrl, Bitmap img) {
							holder.ratingView.setImageBitmap(img);
						}

						@Override
						public void onError(String imageUrl) {
							holder.ratingView.setVisibility(View.INVISIBLE);
						}
					});
				}
			}

			bindFields(view, holder.viewIds, model.getExtras());
		}

		observeView(view, model);
	}

	/**
	 * Requests one slot with preloading off, so a successful load is shown at once by showAd.
	 */
	public void preload () {
		super.load (1, false);
	}

	public static class ViewHolder {
		@ViewBinding(name = "avo_title")
		public TextView titleView;

		@ViewBinding(name = "avo_description")
		public TextView descriptionView;

		@ViewBinding(name = "avo_cta_button")
		public TextView ctaButton;

		@ViewBinding(name = "avo_icon")
		public ImageView iconView;

		@ViewBinding(name = "avo_image")
		public ImageView imageView;

		@ViewBinding(name = "avo_close")
		public View closeButton;

		@ViewBinding(name = "avo_redirect")
		public View redirectArea;

		@ViewBinding(name = "avo_rating")
		public ImageView ratingView;

		/**
		 * Maps extra field ids to the view ids that bindFields looks up.
		 */
		public HashMap<String, Integer> viewIds;
	}

	class ClickListener implements View.OnClickListener {
		View view;
		AdModel model;

		ClickListener(View view, AdModel model) {
			this.view = view;
			this.model = model;
		}

		@Override
		public void onClick(View v) {
			// The overlay closes only when the click actually redirected.
			if (handleClick(model, view))
				dismiss();
		}
	}

	View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean res = false;
			// Back dismisses the overlay and consumes the key; other keys pass through.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				dismiss();
				res = true;
			}
			return res;
		}
	};

	/**
	 * Attached to the close button of each bound page.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
}
