/*
 * An Android started service that runs API calls for RequestManager. onStartCommand checks the
 * request id, type ordinal and access token from the intent extras, then dispatches to a loader
 * for that type. Each loader reads its own arguments from the bundle and calls ApiClient's API
 * with a ResponseCallback bound to the request id. Validation errors, successes, empty bodies and
 * Retrofit failures all go out through deliverResponse as ResponseEvents on the default EventBus,
 * never as return values. The service does not stop itself; it returns START_NOT_STICKY and is
 * stopped from outside.
 */
package bml.prods.instasave.rest.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.rest.ApiClient;

import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RestService extends Service {

    /**
     * Created once per service instance in onCreate and shared by every request the instance
     * handles.
     */
    protected ApiClient apiClient;

    // request types
    public enum RequestType {
        /**
         * Order matters: RequestManager sends ordinal(), and onStartCommand indexes values() with
         * it. With nine constants, the valid range is 0 to 8.
         */
        GET_POPULAR_MEDIA,
        SEARCH_MEDIA,
        GET_FEED,
        GET_USER_RECENT_MEDIA,
        GET_OWN_MEDIA,
        GET_LIKED_MEDIA,
        GET_MORE_MEDIA,
        GET_USER_INFO,
        SEARCH_USER
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        apiClient = new ApiClient();
        Log.d("RestService", "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("RestService", "onStartCommand");

        if (intent == null) {
            // Without an intent there is no request id, so the error carries -1 and RequestManager
            // routes it to no listener.
            deliverResponse(-1, null, new RequestError("NullIntent@RestService"));
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                deliverResponse(-1, null, new RequestError("NoArguments@RestService"));
            } else {
                // Missing extras default to -1, which the range checks below reject.
                int which = bundle.getInt("REQUEST_TYPE", -1);
                int requestId = bundle.getInt("ARG_REQUEST_ID", -1);
                String accessToken = bundle.getString("ARG_ACCESS_TOKEN");

                // The id is checked first so that the later errors carry a real id that
                // RequestManager can route to the waiting listener.
                if (requestId < 0) {
                    deliverResponse(requestId, null, new RequestError("BadRequestId@RestService"));
                } else if (which < 0 || which >= RequestType.values().length) {
                    deliverResponse(requestId, null, new RequestError("BadRequest@RestService"));
                } else if (accessToken == null || accessToken.length() <= 0) {
                    deliverResponse(requestId, null, new RequestError("BadAccessToken@RestService"));
                } else {
                    RequestType rt = RequestType.values()[which];
                    switch (rt) {
                        case GET_POPULAR_MEDIA: {
                            loadPopularMedia(requestId, accessToken);
                            break;
                        }

                        case SEARCH_MEDIA: {
                            searchMedia(requestId, accessToken, bundle);
                            break;
                        }

                        case GET_FEED: {
                            loadFeed(requestId, accessToken, bundle);
                            break;
                        }

                        case GET_USER_RECENT_MEDIA: {
                            loadUserRecentMedia(requestId, accessToken, bundle);
                            break;
                        }

                        case GET_OWN_MEDIA: {
                            loadOwnMedia(requestId, accessToken, bundle);
                            break;
                        }

                        case GET_LIKED_MEDIA: {
                            loadLikedMedia(requestId, accessToken, bundle);
                            break;
                        }

                        case GET_MORE_MEDIA: {
                            // Only the relative path is sent; the next-page URL already carries
                            // its own query.
                            loadMoreMedia(requestId, bundle);
                            break;
                        }

                        case GET_USER_INFO: {
                            loadUserInfo(requestId, accessToken, bundle);
                            break;
                        }

                        case SEARCH_USER: {
                            searchUser(requestId, accessToken, bundle);
                            break;
                        }
                    }
                }

            }
        }

        // If the process is killed, the service is not recreated unless start intents are still
        // pending; RequestManager restarts it with each new request.
        return START_NOT_STICKY;
    }

    private void loadPopularMedia(int requestId, String accessToken) {
        apiClient.getApi().getPopularMedia(accessToken, createCallback(requestId));
    }

    private void searchMedia(int requestId, String accessToken, Bundle bundle) {
        String query = bundle.getString("ARG_SEARCH_QUERY");
        // Search queries must be nonempty, while the feed, own and liked loaders pass missing min
        // and max ids through as null.
        if (query == null || query.length() <= 0) {
            deliverResponse(requestId, null, new RequestError("BadArguments@RestService"));
        } else {
            apiClient.getApi().searchMedia(accessToken, query, createCallback(requestId));
        }
    }

    private void loadFeed(int requestId, String accessToken, Bundle bundle) {
        String maxId = bundle.getString("ARG_MAX_ID");
        String minId = bundle.getString("ARG_MIN_ID");
        apiClient.getApi().getFeed(accessToken, minId, maxId, createCallback(requestId));
    }

    private void loadUserRecentMedia(int requestId, String accessToken, Bundle bundle) {
        String userId = bundle.getString("ARG_USER_ID");
        String maxId = bundle.getString("ARG_MAX_ID");
        String minId = bundle.getString("ARG_MIN_ID");

        // A missing or empty userId fails fast with BadArguments, with no network call.
        if (userId == null || userId.length() <= 0)
            deliverResponse(requestId, null, new RequestError("BadArguments@RestService"));
        else
            apiClient.getApi().getUserRecentMedia(accessToken, userId, minId, maxId, createCallback(requestId));
    }

    private void loadOwnMedia(int requestId, String accessToken, Bundle bundle) {
        String maxId = bundle.getString("ARG_MAX_ID");
        String minId = bundle.getString("ARG_MIN_ID");
        apiClient.getApi().getOwnMedia(accessToken, minId, maxId, createCallback(requestId));
    }

    private void loadLikedMedia(int requestId, String accessToken, Bundle bundle) {
        String maxId = bundle.getString("ARG_MAX_ID");
        apiClient.getApi().getLikedMedia(accessToken, maxId, createCallback(requestId));
    }

    private void loadMoreMedia(int requestId, Bundle bundle) {
        String path = bundle.getString("ARG_PATH");
        if (path == null || path.length() <= 0)
            deliverResponse(requestId, null, new RequestError("BadArguments@RestService"));
        else
            apiClient.getApi().getMoreMedia(path, createCallback(requestId));
    }

    private void loadUserInfo(int requestId, String accessToken, Bundle bundle) {
        String userId = bundle.getString("ARG_USER_ID");
        if (userId == null || userId.length() <= 0)
            deliverResponse(requestId, null, new RequestError("BadArguments@RestService"));
        else
            apiClient.getApi().getUserInfo(accessToken, userId, createCallback(requestId));
    }

    private void searchUser(int requestId, String accessToken, Bundle bundle) {
        String query = bundle.getString("ARG_SEARCH_QUERY");
        if (query == null || query.length() <= 0)
            deliverResponse(requestId, null, new RequestError("BadArguments@RestService"));
        else
            apiClient.getApi().searchUser(accessToken, query, createCallback(requestId));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("RestService", "onDestroy");
    }

    /**
     * Binds the request id to each callback so that Retrofit's asynchronous result can be matched
     * back to its request.
     */
    protected ResponseCallback createCallback(int requestId) {
        return new ResponseCallback(requestId);
    }

    /**
     * Posts a ResponseEvent to the default bus, where RequestManager.onEvent receives it.
     */
    protected void deliverResponse(int requestId, IGResponse response, RequestError error) {
        ResponseEvent event = new ResponseEvent(requestId, response, error);
        EventBus.getDefault().post(event);
    }


    protected class ResponseCallback<T> implements Callback<IGResponse<T>> {

        private int requestId;

        public ResponseCallback(int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void success(IGResponse<T> igResponse, Response response) {
            handleResponse(igResponse, response);
        }

        /**
         * success delegates here so a subclass can override it. A null body is delivered as an
         * EmptyResponse error.
         */
        public void handleResponse(IGResponse<T> igResponse, Response response) {
            // A null error marks success; a null body turns into an EmptyResponse error, so the
            // event never carries both null.
            deliverResponse(requestId, igResponse, igResponse == null ? new RequestError("EmptyResponse@RestService") : null);
        }

        @Override
        public void failure(RetrofitError error) {
            // The RequestError constructor maps Retrofit's error kind and, for HTTP errors, reads
            // the code and error type from the body's meta.
            deliverResponse(requestId, null, new RequestError(error));
        }
    }

}
