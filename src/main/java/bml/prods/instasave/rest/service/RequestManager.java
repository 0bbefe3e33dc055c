/*
 * Connects callers to RestService. Each request method builds an Intent holding the request type's
 * ordinal, the token and its arguments, then hands it to startRequest. startRequest gives the
 * request the next id, stores the listener and an optional cache key, and starts the service.
 * Results come back as ResponseEvents through EventBus into onEvent, which matches each one by id
 * to a listener or holds it until registerListener is called. Keyed successes are written to a
 * SharedPreferences-backed ResponseCache, and failures are logged to the tracker. A count of
 * active requests drives a delayed stopService once it reaches zero.
 */
package bml.prods.instasave.rest.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import bml.prods.instasave.InstaSaveApplication;
import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.model.Media;
import bml.prods.instasave.model.User;
import bml.prods.instasave.rest.cache.Base64Codec;
import bml.prods.instasave.rest.cache.ResponseCache;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestManager {

    // response listener
    public interface ResponseListener<T> {
        void onSuccess(IGResponse<T> response);
        void onError(RequestError error);
    }

    /**
     * Holds responses under the keys built by the request methods. Only keyed requests that
     * succeed are written here, in onEvent.
     */
    private ResponseCache responseCache;

    private InstaSaveApplication app;
    /**
     * Binds to the Looper of the constructing thread. It is used only to post the delayed stop.
     */
    private Handler handler;
    /**
     * Ids start at 0 and rise by one for each started request, so the first request is 0, the next
     * 1, and so on.
     */
    private int nextRequestId;
    /**
     * Rises in startRequest and falls in onEvent for every ResponseEvent received, including those
     * with a negative id.
     */
    private int activeRequests;

    /**
     * Maps a request id to the listener waiting for it. An entry is removed once its result is
     * dispatched or removeListener is called.
     */
    private Map<Integer,ResponseListener> pendingListeners = new HashMap<Integer,ResponseListener>();
    /**
     * Holds results that arrived while no listener was registered for their id, for example after
     * removeListener. They are delivered and dropped on the next registerListener with that id.
     */
    private Map<Integer,ResponseEvent> pendingResults = new HashMap<Integer,ResponseEvent>();
    /**
     * Maps a request id to its cache key, present only for cacheable requests. The entry is
     * removed when the response arrives, whether it succeeded or failed.
     */
    private Map<Integer,String> pendingKeys = new HashMap<Integer,String>();

    public RequestManager(InstaSaveApplication app) {
        responseCache = new ResponseCache(
                app.getSharedPreferences("RequestCache", Context.MODE_PRIVATE),
                new Base64Codec());

        this.app = app;
        handler = new Handler();
        activeRequests = 0;
        nextRequestId = 0;

        // Subscribes this object so that onEvent receives the ResponseEvents RestService posts to
        // the default bus.
        EventBus.getDefault().register(this);
    }

    /**
     * Detaches a caller without cancelling the request; a result that arrives later is parked in
     * pendingResults.
     */
    public void removeListener(int requestId) {
        pendingListeners.remove(requestId);
    }

    /**
     * If the result already arrived, it is dispatched at once and discarded. Otherwise the
     * listener replaces any earlier one for this id and waits.
     */
    public void registerListener(int requestId, ResponseListener listener) {
        if (pendingResults.containsKey(requestId)) {
            dispatchResult(listener, pendingResults.get(requestId));
            pendingResults.remove(requestId);
        } else {
            pendingListeners.put(requestId, listener);
        }
    }

    private int allocateRequestId() {
        return nextRequestId++;
    }

    /**
     * onSuccess receives the response through an unchecked cast to the listener's type; onError
     * receives the event's error.
     */
    private void dispatchResult(ResponseListener listener, ResponseEvent responseEvent) {
        if (responseEvent.isSuccess()) {
            //noinspection unchecked
            listener.onSuccess(responseEvent.getResponse());
        } else {
            listener.onError(responseEvent.getError());
        }
    }

    private Intent createIntent(RestService.RequestType type, String accessToken) {
        Intent intent = new Intent(app, RestService.class);
        intent.putExtra("ARG_ACCESS_TOKEN", accessToken);
        // The type travels as an ordinal, and RestService turns it back into a value with
        // RequestType.values(). The extra names must match the ones RestService reads.
        intent.putExtra("REQUEST_TYPE", type.ordinal());
        return intent;
    }

    private int startRequest(Intent intent, String key, ResponseListener listener) {
        int requestId = allocateRequestId();
        intent.putExtra("ARG_REQUEST_ID", requestId);
        // The listener and key are recorded before the service starts, so the result always finds
        // them in place.
        pendingListeners.put(requestId, listener);
        if (key != null) {
            pendingKeys.put(requestId, key);
        }

        ++activeRequests;

        // A stop still queued from an earlier idle moment must be removed first, or it could stop
        // the service while this request runs.
        cancelStopTimer();
        app.startService(intent);

        return requestId;
    }

    @SuppressWarnings("unchecked")
    public void onEvent(ResponseEvent responseEvent) {

        int requestId = responseEvent.getRequestId();
        // RestService posts negative ids when the intent, its extras or the id itself are missing
        // or bad. Such events reach no listener and are not cached, but still lower the active
        // count.
        if (requestId >= 0) {
            if (pendingListeners.containsKey(requestId)) {
                dispatchResult(pendingListeners.get(requestId), responseEvent);
                pendingListeners.remove(requestId);
            } else {
                pendingResults.put(requestId, responseEvent);
            }

            // Only successes with a recorded key are cached. Failures are logged with their kind
            // and message, whether keyed or not.
            if (responseEvent.isSuccess() && pendingKeys.containsKey(requestId)) {
                responseCache.put(pendingKeys.get(requestId), responseEvent.getResponse());
            } else if (!responseEvent.isSuccess()) {
                app.getTracker().logError(responseEvent.getError().getKind().toString(), responseEvent.getError().getMessage(), "RestServiceHelper");
            }
            pendingKeys.remove(requestId);
        }

        --activeRequests;
        scheduleStop();
    }

    private void cancelStopTimer() {
        // Removes every callback and message on this handler; the only thing ever posted is the
        // stop runnable.
        handler.removeCallbacksAndMessages(null);
    }

    private void scheduleStop() {
        // With two requests in flight the count is 2. The first result lowers it to 1 with no
        // timer; the second lowers it to 0 and posts a stop 30000 ms later. A new request within
        // that window cancels the stop.
        if (activeRequests == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    app.stopService(new Intent(app, RestService.class));
                }
            }, 30000);
        }
    }

    /**
     * On a hit the listener's onSuccess runs synchronously, before the request method returns.
     */
    private boolean loadFromCache(String key, ResponseListener listener) {
        // load from cache or request to the server
        IGResponse response = responseCache.get(key);
        if (response != null) {
            listener.onSuccess(response);
            return true;
        }

        // request
        return false;
    }


    //
    // services
    //

    public int requestPopularMedia(String accessToken, ResponseListener<List<Media>> listener) {
        // Popular media passes no key, so it is never cached and always goes to the network.
        Intent intent = createIntent(RestService.RequestType.GET_POPULAR_MEDIA, accessToken);
        return startRequest(intent, null, listener);
    }

    public int requestSearchMedia(String accessToken, String query, ResponseListener<List<Media>> listener) {
        Intent intent = createIntent(RestService.RequestType.SEARCH_MEDIA, accessToken);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        return startRequest(intent, null, listener);
    }

    public int requestFeed(String accessToken, boolean loadFromCache, String minId, String maxId, ResponseListener<List<Media>> listener) {
        // Keys join the type name and arguments with no separator, and a null joins as "null", so
        // GET_FEED with both ids null gives "GET_FEEDnullnull".
        String key = RestService.RequestType.GET_FEED.toString() + minId + maxId;
        // On a cache hit, -1 (no valid request id) is returned, no service is started and the
        // active count is unchanged.
        if (loadFromCache && loadFromCache(key, listener))
            return -1;

        Intent intent = createIntent(RestService.RequestType.GET_FEED, accessToken);
        intent.putExtra("ARG_MIN_ID", minId);
        intent.putExtra("ARG_MAX_ID", maxId);
        return startRequest(intent, key, listener);
    }

    public int requestUserRecentMedia(String accessToken, boolean loadFromCache, String userId, String minId, String maxId, ResponseListener<List<Media>> listener) {
        String key = RestService.RequestType.GET_USER_RECENT_MEDIA.toString() + userId + minId + maxId;
        if (loadFromCache && loadFromCache(key, listener))
            return -1;

        Intent intent = createIntent(RestService.RequestType.GET_USER_RECENT_MEDIA, accessToken);
        intent.putExtra("ARG_MIN_ID", minId);
        intent.putExtra("ARG_MAX_ID", maxId);
        intent.putExtra("ARG_USER_ID", userId);
        return startRequest(intent, key, listener);
    }

    public int requestOwnMedia(String accessToken, boolean loadFromCache, String minId, String maxId, ResponseListener<List<Media>> listener) {
        String key = RestService.RequestType.GET_OWN_MEDIA.toString() + minId + maxId;
        if (loadFromCache && loadFromCache(key, listener))
            return -1;

        Intent intent = createIntent(RestService.RequestType.GET_OWN_MEDIA, accessToken);
        intent.putExtra("ARG_MIN_ID", minId);
        intent.putExtra("ARG_MAX_ID", maxId);
        return startRequest(intent, key, listener);
    }

    public int requestLikedMedia(String accessToken, boolean loadFromCache, String maxId, ResponseListener<List<Media>> listener) {
        String key = RestService.RequestType.GET_LIKED_MEDIA.toString() + maxId;
        if (loadFromCache && loadFromCache(key, listener))
            return -1;

        Intent intent = createIntent(RestService.RequestType.GET_LIKED_MEDIA, accessToken);
        intent.putExtra("ARG_MAX_ID", maxId);
        return startRequest(intent, key, listener);
    }

    public int requestMoreMedia(String accessToken, boolean loadFromCache, String next, ResponseListener<List<Media>> listener) {
        String path = next.replace("https://api.instagram.com/v1/", "");
        if (loadFromCache && loadFromCache(path, listener))
            return -1;

        Intent intent = createIntent(RestService.RequestType.GET_MORE_MEDIA, accessToken);
        intent.putExtra("ARG_PATH", path);
        return startRequest(intent, path, listener);
    }

    public int requestUserInfo(String accessToken, boolean loadFromCache, String userId, ResponseListener<User> listener) {
        // User info is keyed by type name plus userId, so each user is cached separately.
        String key = RestService.RequestType.GET_USER_INFO.toString() + userId;
        if (loadFromCache && loadFromCache(key, listener))
            return -1;

        Intent intent = createIntent(RestService.RequestType.GET_USER_INFO, accessToken);
        intent.putExtra("ARG_USER_ID", userId);
        return startRequest(intent, key, listener);
    }

    /**
     * User search passes no key and is never cached.
     */
    public int requestUserSearch(String accessToken, String query, ResponseListener<List<User>> listener) {
        Intent intent = createIntent(RestService.RequestType.SEARCH_USER, accessToken);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        return startRequest(intent, null, listener);
    }
}
