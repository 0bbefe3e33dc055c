package bml.prods.instasave.instagramapi;

import android.content.Context;

import bml.prods.instasave.Analytics;
import bml.prods.instasave.BaseActivity;
import bml.prods.instasave.instagramapi.exceptions.InstagramConnectionException;
import bml.prods.instasave.instagramapi.exceptions.InstagramMalformedResponseException;
import bml.prods.instasave.instagramapi.exceptions.InstagramResponseErrorException;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Instagram API wrapper
 * NOTE: in order for this to work, internet permission must be granted!
 */
public class InstagramWrapper
{
	/**
	 * Every endpoint ends in "access_token=" so the stored token can be appended directly. Cache
	 * lookups use these bare constants, without the token, as keys.
	 */
	private static final String LIKED_ENDPOINT = "https://api.instagram.com/v1/users/self/media/liked?access_token=";

	private static final String OWN_ENDPOINT =
			"https://api.instagram.com/v1/users/self/media/recent?access_token=";

	private static final String POPULAR_ENDPOINT =
			"https://api.instagram.com/v1/media/popular?access_token=";

	private static final String FEED_ENDPOINT =
			"https://api.instagram.com/v1/users/self/feed?access_token=";

	/**
	 * getSearch replaces "QUERY" with the tag, which is inserted as given.
	 */
	private static final String SEARCH_ENDPOINT =
			"https://api.instagram.com/v1/tags/QUERY/media/recent?access_token=";

	private static final String CLIENT_ID = "YOUR_CLIENT_ID";

	private static final String AUTH_URL = "https://api.instagram.com/oauth/authorize/";

	public static final String CALLBACK_URL = "http://instagram.com";

	/**
	 * response_type=token asks for the access token to come back on the redirect to CALLBACK_URL.
	 */
	public static final String AUTH_URL_STRING = AUTH_URL +
			"?client_id=" + CLIENT_ID +
			"&redirect_uri=" + CALLBACK_URL +
			"&response_type=token";

	private static InstagramWrapper instance;

	private Context context;

	private RequestCache requestCache;

	private boolean fetchFromCache;

	private boolean saveToCache;

	private InstagramWrapper(Context context)
	{
		requestCache = RequestCache.getInstance(context);
		fetchFromCache = true;
		saveToCache = true;
		this.context = context;
	}

	/**
	 * The Context from the first call is kept for the life of the instance, and later arguments
	 * are ignored. The cache flags are shared by every caller.
	 */
	public static InstagramWrapper getInstance(Context context)
	{
		if (instance == null)
			instance = new InstagramWrapper(context);

		return instance;
	}

	/**
	 * Appends parsed objects to output.objects and sets output.next. A malformed URL is only
	 * reported to analytics and returns with output untouched, so callers see no exception in that
	 * case.
	 */
	private void makeRequest(String endpoint, InstagramResponse output)
			throws InstagramConnectionException, InstagramMalformedResponseException,
			InstagramResponseErrorException
	{
		URL url;
		try
		{
			url = new URL(endpoint);
		}
		catch (MalformedURLException e)
		{
			Tracker t = Analytics.getGaTracker(context);
			t.send(new HitBuilders.ExceptionBuilder().setDescription(
					"MalformedURLException@InstagramWrapper.makeRequest: "
							+ endpoint)
					.setFatal(false)
					.build());

			return;
		}

		HttpURLConnection c;
		int responseCode;
		try
		{
			c = (HttpURLConnection) url.openConnection();
			responseCode = c.getResponseCode();
		}
		catch (Exception e)
		{
			throw new InstagramConnectionException();
		}

		InputStream responseStream;
		try
		{
			// For status 400 and above, the body is read from the error stream, so a JSON error
			// body can still be parsed into an InstagramResponseErrorException below.
			responseStream = responseCode >= 400 ? c.getErrorStream() : c.getInputStream();
		}
		catch (IOException e)
		{
			throw new InstagramConnectionException();
		}

		String response;
		try
		{
			response = InstagramWrapper.streamToString(responseStream);
		}
		catch (IOException e)
		{
			throw new InstagramConnectionException();
		}

		try
		{
			Object json = new JSONTokener(response).nextValue();
			// The top level must be a JSON object. Any other value throws ClassCastException,
			// which is turned into InstagramMalformedResponseException below.
			JSONObject root = (JSONObject) json;

			/* Check response error only if the meta object is found */
			if (root.has("meta"))
			{
				JSONObject meta = root.getJSONObject("meta");

				/* Check response error code and messages */
				if (meta.has("code"))
				{
					int errorCode = meta.getInt("code");
					// Only a "meta" object whose "code" is not 200 counts as an error. Missing
					// error_type or error_message becomes an empty string.
					if (errorCode != 200)
					{
						String errorType = meta.has("error_type") ? meta.getString("error_type") : "";
						String errorMessage = meta.has("error_message") ? meta.getString("error_message") : "";
						throw new InstagramResponseErrorException(errorCode, errorType, errorMessage);
					}

				}
			}

			/* Get pagination information */
			if (root.has("pagination"))
			{
				// next is always rewritten, so a page without pagination or next_url ends the
				// getMore loops.
				JSONObject pagination = root.getJSONObject("pagination");
				if (pagination.has("next_url"))
					output.next = pagination.getString("next_url");
				else
					output.next = null;
			}
			else
				output.next = null;

			/* Fill photo information */
			if (root.has("data"))
			{
				JSONArray objects = root.getJSONArray("data");

				for (int i = 0; i < objects.length(); i++)
				{
					InstagramObject instagramObject = new InstagramObject();
					// The object is added before its fields are read. If a later field fails to
					// parse, a partly filled object stays in output while the exception is thrown.
					output.objects.add(instagramObject);

					JSONObject object = objects.getJSONObject(i);
					// Any type other than "image" is treated as a video.
					instagramObject.type =
							object.getString("type").equals("image") ? InstagramObject.ObjectType.IMAGE :
									InstagramObject.ObjectType.VIDEO;
					instagramObject.id = object.getString("id");
					// org.json returns "null" from getString for a JSON null, so this detects a
					// caption that is null.
					if (!object.getString("caption").equals("null"))
						instagramObject.caption = object.getJSONObject("caption").getString("text");
					else
						instagramObject.caption = "This picture has no caption";

					instagramObject.createdTime = object.getLong("created_time");
					instagramObject.poster = object.getJSONObject("user").getString("username");
					JSONObject photo = object.getJSONObject("images");
					instagramObject.lowRes = photo.getJSONObject("low_resolution").getString("url");
					instagramObject.normalRes = photo.getJSONObject("standard_resolution").getString("url");
					instagramObject.thumbnail = photo.getJSONObject("thumbnail").getString("url");

					// Only video entries are expected to carry "videos".
					if (instagramObject.type.equals(InstagramObject.ObjectType.VIDEO))
					{
						photo = object.getJSONObject("videos");
						instagramObject.video = photo.getJSONObject("standard_resolution").getString("url");
					}
				}
			}
		}
		catch (JSONException e)
		{
			throw new InstagramMalformedResponseException();
		}
		catch (ClassCastException e)
		{
			throw new InstagramMalformedResponseException();
		}
	}

	/**
	 * Converts a stream to string and closes it.
	 * Errors while reading are ignored and the text read so far is returned.
	 *
	 * @param is InputStream.
	 * @return String.
	 * @throws IOException in case of any problem.
	 */
	public static String streamToString(InputStream is) throws IOException
	{
		String str = "";

		if (is != null)
		{
			/* Convert the result as a string */
			StringWriter writer = new StringWriter();

			BufferedWriter buffer = new BufferedWriter(writer);
			InputStreamReader streamReader = new InputStreamReader(is, "UTF-8");
			Reader reader = new BufferedReader(streamReader);

			// Reads at most 1024 characters per call and copies exactly n of them, so a short last
			// read adds no stale characters.
			char[] charBuffer = new char[1024];
			int n;
			try
			{
				while ((n = reader.read(charBuffer)) != -1)
				{
					buffer.write(charBuffer, 0, n);
				}
			}
			finally
			{
				is.close();
				streamReader.close();
				reader.close();
				buffer.close();
				str = writer.toString();
				return str;
			}
		}

		return str;
	}

	/**
	 * Get all liked photos.
	 *
	 * @param output Output where to store the response
	 * @throws InstagramConnectionException          in case of connection
	 *                                               problems
	 * @throws InstagramMalformedResponseException   in case of response
	 *                                               misbehaving
	 * @throws InstagramResponseErrorException       in case of response
	 *                                               with error
	 */
	public void getAllLiked(InstagramResponse output, String startTime, String endTime)
			throws InstagramConnectionException, InstagramMalformedResponseException,
			InstagramResponseErrorException
	{
		String url =
				LIKED_ENDPOINT + BaseActivity.preferences.getString("accessToken", null);

		// The time range is applied only when both bounds are given.
		if (startTime != null && endTime != null)
			url += "&min_timestamp=" + startTime + "&max_timestamp=" + endTime;

		makeRequest(url, output);
		// Keeps following next pages until getMore reports none. Pages fetched over the network
		// are appended into the same output.
		while (getMore(output))
			;
	}

	/**
	 * Get all own photos.
	 *
	 * @param output Output where to store the response
	 * @throws InstagramConnectionException          in case of connection
	 *                                               problems
	 * @throws InstagramMalformedResponseException   in case of response
	 *                                               misbehaving
	 * @throws InstagramResponseErrorException       in case of response
	 *                                               with error
	 */
	public void getAllOwn(InstagramResponse output, String startTime, String endTime)
			throws InstagramConnectionException, InstagramMalformedResponseException,
			InstagramResponseErrorException
	{
		String url =
				OWN_ENDPOINT + BaseActivity.preferences.getString("accessToken", "");

		if (startTime != null && endTime != null)
			url += "&min_timestamp=" + startTime + "&max_timestamp=" + endTime;

		makeRequest(url, output);
		while (getMore(output))
			;
	}

	/**
	 * Get feed.
	 *
	 * @param output Output where to store the response
	 * @throws InstagramConnectionException        in case of connection problems
	 * @throws InstagramMalformedResponseException in case of response
	 *                                             misbehaving
	 * @throws InstagramResponseErrorException     in case of response with
	 *                                             error
	 */
	public void getFeed(InstagramResponse output) throws InstagramConnectionException,
			InstagramMalformedResponseException,
			InstagramResponseErrorException
	{
		// A cache hit returns without any network request. The key is the bare endpoint, so it
		// does not depend on the token.
		if (fetchFromCache && requestCache.hasCacheFor(FEED_ENDPOINT))
		{
			InstagramResponse cachedResponse = requestCache.getCachedResponse(FEED_ENDPOINT);
			output.clone(cachedResponse);
			return;
		}

		String url =
				FEED_ENDPOINT + BaseActivity.preferences.getString("accessToken", "");

		makeRequest(url, output);

		/* Add to cache if needed */
		if (saveToCache)
			requestCache.addToCache(FEED_ENDPOINT, output);
	}

	/**
	 * Get liked photos.
	 *
	 * @param output Output where to store the response
	 * @throws InstagramConnectionException          in case of connection
	 *                                               problems
	 * @throws InstagramMalformedResponseException   in case of response
	 *                                               misbehaving
	 * @throws InstagramResponseErrorException       in case of response
	 *                                               with error
	 */
	public void getLiked(InstagramResponse output) throws InstagramConnectionException,
			InstagramMalformedResponseException, InstagramResponseErrorException
	{
		if (fetchFromCache && requestCache.hasCacheFor(LIKED_ENDPOINT))
		{
			InstagramResponse cachedResponse = requestCache.getCachedResponse(LIKED_ENDPOINT);
			output.clone(cachedResponse);
			return;
		}

		String url = LIKED_ENDPOINT + BaseActivity.preferences.getString("accessToken", "");

		makeRequest(url, output);

		/* Add to cache if needed */
		if (saveToCache)
			requestCache.addToCache(LIKED_ENDPOINT, output);
	}

	/**
	 * Get more photos. The method attempts to fetch more photos based on an
	 * given response.
	 *
	 * @param output Output where to store the response
	 * @return true if a next page was available and fetched.
	 * @throws InstagramConnectionException          in case of connection
	 *                                               problems
	 * @throws InstagramMalformedResponseException   in case of response
	 *                                               misbehaving
	 * @throws InstagramResponseErrorException       in case of response
	 *                                               with error
	 */
	public boolean getMore(InstagramResponse output) throws InstagramConnectionException,
			InstagramMalformedResponseException,
			InstagramResponseErrorException
	{
		// Returns true whenever a next URL existed, whether the page came from the cache or the
		// network. The loops in getAllLiked and getAllOwn stop once a page leaves output.next
		// null.
		boolean result = false;
		String nextUrl = output.next;

		if (output.next != null)
		{
			// The full next URL is the cache key here, unlike the first-page methods, which use
			// the bare endpoint.
			if (fetchFromCache && requestCache.hasCacheFor(nextUrl))
			{
				InstagramResponse cachedResponse = requestCache.getCachedResponse(nextUrl);
				output.clone(cachedResponse);
			}
			else
			{
				makeRequest(nextUrl, output);

				/* Add to cache if enabled */
				if (saveToCache)
					requestCache.addToCache(nextUrl, output);
			}

			result = true;
		}

		return result;
	}

	/**
	 * Get normal photos.
	 *
	 * @param output Output where to store the response
	 * @throws InstagramConnectionException          in case of connection
	 *                                               problems
	 * @throws InstagramMalformedResponseException   in case of response
	 *                                               misbehaving
	 * @throws InstagramResponseErrorException       in case of response
	 *                                               with error
	 */
	public void getOwn(InstagramResponse output) throws InstagramConnectionException,
			InstagramMalformedResponseException,
			InstagramResponseErrorException
	{
		if (fetchFromCache && requestCache.hasCacheFor(OWN_ENDPOINT))
		{
			InstagramResponse cachedResponse = requestCache.getCachedResponse(OWN_ENDPOINT);
			output.clone(cachedResponse);
		}
		else
		{
			String url = OWN_ENDPOINT
					+ BaseActivity.preferences.getString("accessToken", "");

			makeRequest(url, output);

			/* Add to cache if enabled */
			if (saveToCache)
				requestCache.addToCache(OWN_ENDPOINT, output);
		}
	}

	/**
	 * Get popular photos.
	 *
	 * @param output Output where to store the response
	 * @throws InstagramConnectionException          in case of connection
	 *                                               problems
	 * @throws InstagramMalformedResponseException   in case of response
	 *                                               misbehaving
	 * @throws InstagramResponseErrorException       in case of response
	 *                                               with error
	 */
	public void getPopular(InstagramResponse output) throws InstagramConnectionException,
			InstagramMalformedResponseException, InstagramResponseErrorException
	{
		// Popular and search results never read or write the cache.
		String url = POPULAR_ENDPOINT + BaseActivity.preferences.getString("accessToken", "");

		makeRequest(url, output);
	}

	/**
	 * Search for photos by specifying a tag
	 *
	 * @param output Output where to store the response
	 * @param query tag to search for
	 * @throws InstagramConnectionException          in case of connection
	 *                                               problems
	 * @throws InstagramMalformedResponseException   in case of response
	 *                                               misbehaving
	 * @throws InstagramResponseErrorException       in case of response
	 *                                               with error
	 */
	public void getSearch(InstagramResponse output, String query)
			throws InstagramConnectionException,
			InstagramMalformedResponseException,
			InstagramResponseErrorException
	{
		String token = BaseActivity.preferences.getString("accessToken", "");

		String preQuery = SEARCH_ENDPOINT.replace("QUERY", query);
		String url = preQuery + token;

		makeRequest(url, output);
	}

	/**
	 * @param fetchFromCache If present cache to be used for fetching
	 */
	public void setFetchFromCache(boolean fetchFromCache)
	{
		// Because the wrapper is a single shared instance, this applies to every later request
		// from any caller.
		this.fetchFromCache = fetchFromCache;
	}

	/**
	 * @param cache If responses should be saved to cache
	 */
	public void setSaveToCache(boolean cache)
	{
		this.saveToCache = cache;
	}
}
