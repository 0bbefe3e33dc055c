/*
 * Reads an HTTP ad response body as JSON and extracts the fill state, request id, ads array,
 * dynamic layout and dynamic configuration, then passes itself to DynamicConfig.updateConfig. Only
 * a 200 status counts as success. Ad-related fields are read only for a response that is both
 * successful and filled.
 */
package com.ads.core;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdResponse {
	JSONArray ads = null;
	JSONObject placement = null;
	String requestId = null;
	boolean success = false;
	boolean filled = false;
	String message = null;
	JSONObject dynamicLayout = null;
	JSONObject dynamicConfiguration = null;

	AdResponse(HttpResponse response) throws Exception {
		final String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
		// An empty body throws with the status line as its message, and a non-JSON body throws
		// from the JSONObject parse. In both cases updateConfig is never reached.
		if (strResponse.isEmpty()) {
			throw new UnsupportedOperationException(response.getStatusLine().toString());
		}
		JSONObject jObj = new JSONObject(strResponse);
		success = response.getStatusLine().getStatusCode() == 200;
		message = jObj.optString("message");

		if (success) {
			filled = jObj.optBoolean("isFilled", false);
			requestId = jObj.optString("requestId");

			if (filled) {
				placement = jObj.optJSONObject("placement");
				if (placement != null && placement.has("dynamicLayout")) {
					dynamicLayout = placement.optJSONObject("dynamicLayout");
				}

				dynamicConfiguration = jObj.optJSONObject("dynamicConfiguration");
				// getJSONArray throws when a filled response lacks an ads array, which aborts
				// construction.
				ads = jObj.getJSONArray("ads");
			}
		}

		// Update the config in all cases
		DynamicConfig.updateConfig(this);
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFilled() {
		return filled;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getMessage() {
		return message;
	}

	public JSONArray getAds() {
		return ads;
	}

	public JSONObject getDynamicLayout() {
		return dynamicLayout;
	}

	public void setDynamicLayout(JSONObject dynamicLayout) {
		this.dynamicLayout = dynamicLayout;
	}

	public JSONObject getDynamicConfiguration() {
		return dynamicConfiguration;
	}
}
