/*
 * Retrofit interface: each method issues one GET and hands the parsed envelope to its Callback
 * asynchronously, so none of them returns a value. Every call except getMoreMedia sends the token
 * as access_token in the query. min_id and max_id bound a page by media id, while the liked list
 * pages by max_like_id instead.
 */
package bml.prods.instasave.rest;

import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.model.Media;
import bml.prods.instasave.model.User;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The v1 calls RestService makes, relative to ApiClient's endpoint. Null ids are left out of the
 * query.
 */
public interface InstagramAPI {

    @GET("/media/popular")
    void getPopularMedia(@Query("access_token") String accessToken, Callback<IGResponse<List<Media>>> callback);

    @GET("/tags/{tag}/media/recent")
    void searchMedia(@Query("access_token") String accessToken, @Path("tag") String tag, Callback<IGResponse<List<Media>>> callback);

    @GET("/users/self/feed")
    void getFeed(@Query("access_token") String accessToken, @Query("min_id") String minId, @Query("max_id") String maxId, Callback<IGResponse<List<Media>>> callback);

    /**
     * userId fills {user_id}; the own-media call below fixes that segment to self.
     */
    @GET("/users/{user_id}/media/recent")
    void getUserRecentMedia(@Query("access_token") String accessToken, @Path("user_id") String userId, @Query("min_id") String minId, @Query("max_id") String maxId, Callback<IGResponse<List<Media>>> callback);

    @GET("/users/self/media/recent")
    void getOwnMedia(@Query("access_token") String accessToken, @Query("min_id") String minId, @Query("max_id") String maxId, Callback<IGResponse<List<Media>>> callback);

    @GET("/users/self/media/liked")
    void getLikedMedia(@Query("access_token") String accessToken, @Query("max_like_id") String maxId, Callback<IGResponse<List<Media>>> callback);

    /**
     * path is a next_url without the endpoint; it carries its own query, token included.
     */
    @GET("/{path}")
    void getMoreMedia(@Path(value = "path", encode = false) String path, Callback<IGResponse<List<Media>>> callback);

    @GET("/users/{user_id}")
    void getUserInfo(@Query("access_token") String accessToken, @Path("user_id") String userId, Callback<IGResponse<User>> callback);

    @GET("/users/search")
    void searchUser(@Query("access_token") String accessToken, @Query("q") String query, Callback<IGResponse<List<User>>> callback);
}
