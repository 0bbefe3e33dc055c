/*
 * Builds a Retrofit RestAdapter whose Gson converter maps snake_case JSON names to Java field
 * names, and exposes the generated InstagramAPI proxy.
 */
package bml.prods.instasave.rest;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class ApiClient {

	private InstagramAPI api;

	public ApiClient() {
		Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

		// The endpoint can be overridden by the instasave.api.endpoint system property and
		// otherwise defaults to the Instagram v1 API; request logging is off.
		RestAdapter adapter = new RestAdapter.Builder()
				.setLogLevel(RestAdapter.LogLevel.NONE)
				.setEndpoint(System.getProperty("instasave.api.endpoint", "https://api.instagram.com/v1/"))
				.setConverter(new GsonConverter(gson))
				.build();

		api = adapter.create(InstagramAPI.class);
	}

	public InstagramAPI getApi() {
		return api;
	}
}
