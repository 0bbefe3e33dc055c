/*
 * Parses one ad object from a server JSON response into text fields, tracker URL lists, image
 * assets and extra fields, and reports whether the ad can be displayed. Controllers build one
 * model per ad entry and keep only those that pass isValid. They then read the getters to bind
 * views and fire trackers. getRatingImageUrl turns the numeric rating into an image URL.
 */
package com.ads.core;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class AdModel {
	private String headline;
	private String subHeadline;
	private String ctaText;
    private List<String> impressionTrackers;
    private List<String> clickTrackers;
    private List<AdField> extras;
	private String destinationUrl;
	protected ImageAsset image;
	protected ImageAsset iconImage;
    private Double rating;

	/**
	 * A null obj leaves every field unset, so isValid then returns false because the headline is
	 * empty.
	 */
	AdModel(JSONObject obj) {
		if (obj != null) {
			headline = obj.optString("headline");
			subHeadline = obj.optString("subHeadline");
			ctaText = obj.optString("ctaText");
			destinationUrl = obj.optString("destinationUrl");
			// -1.0 marks a missing rating, and getRatingImageUrl returns null for any negative
			// value.
			rating = obj.optDouble("rating", -1.0d);
            impressionTrackers = new ArrayList<String>();
            clickTrackers = new ArrayList<String>();

            // Each tracker entry is matched on its type, ignoring case. Entries that are not
            // objects, have another type or have a blank URL are skipped.
            JSONArray trackers = obj.optJSONArray("trackers");
            if (trackers != null) {
                int len = trackers.length();

                for (int i = 0; i < len; ++i) {
                    JSONObject trackObj = trackers.optJSONObject(i);
                    if (trackObj != null) {
                        String type = trackObj.optString("type", "");

                        if (type.equalsIgnoreCase("impression")) {
                            String url = trackObj.optString("url");

                            if (!TextUtils.isEmpty(url)) {
                                impressionTrackers.add(url);
                            }
                        } else if (type.equalsIgnoreCase("click")) {
                            String url = trackObj.optString("url");

                            if (!TextUtils.isEmpty(url)) {
                                clickTrackers.add(url);
                            }
                        }
                    }
                }
            }

			image = new ImageAsset(obj.optJSONObject("image"));
			iconImage = new ImageAsset(obj.optJSONObject("iconImage"));
            extras = AdField.parseAll(obj.optJSONArray("extra"));
		}
	}

	/**
	 * A valid ad needs a non-empty headline plus a URL on at least one of the main or icon images.
	 */
	boolean isValid() {
		return !TextUtils.isEmpty(headline)
                && ((this.image != null && this.image.hasUrl()) || (this.iconImage != null && this.iconImage.hasUrl()));
	}

	public String getHeadline() {
        return headline;
    }

    public String getSubHeadline() {
        return subHeadline;
    }

    public String getCtaText() {
        return ctaText;
    }

    public List<String> getImpressionTrackers() {
        return impressionTrackers;
    }

    public List<String> getClickTrackers() {
        return clickTrackers;
    }

    public String getDestinationUrl() {
        return destinationUrl;
    }

    @NonNull
    public ImageAsset getImage() {
        return image;
    }

    @NonNull
    public ImageAsset getIconImage() {
        return iconImage;
    }

    public Double getRating () {
        return rating;
    }
    public String getRatingImageUrl () {
        String rating_url = null;
        if (getRating () >= 0.0d) {
            String imgSizeIndex = "00";
            try {
                // Adding 100 forces a three-digit number whose first digit is then dropped, giving
                // a zero-padded two-digit index: rating 4.5 gives 145 and then 45, and rating 0
                // gives 100 and then 00.
                imgSizeIndex = Integer.toString((int) (rating * 10.0d + 100.0d)).substring(1);
            } catch (Exception ignore) {
            }
            // The index replaces the ## placeholder in a fixed template URL.
            rating_url = "https://assets.acme.example/media/images/ads/ratings/##.png".replace("##", imgSizeIndex);
        }
        return rating_url;
    }

    public List<AdField> getExtras() {
        return extras;
    }
}
