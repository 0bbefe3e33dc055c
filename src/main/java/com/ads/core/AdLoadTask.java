/*
 * Runs one ad request off the main thread and reports the outcome to a LoadListener. The
 * constructor stores the auth token, request, listener and HTTP client, and reads any cached
 * dynamic layout for the request's placement and orientation. doInBackground posts the serialized
 * request and wraps the reply in an AdResponse. It then either refreshes the cache with a layout
 * from the server or falls back to the cached one. Exceptions become the task's result rather than
 * being thrown, and onPostExecute turns each kind of result into a single listener call on the
 * main thread.
 */
package com.ads.core;

import android.os.AsyncTask;

import com.ads.core.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.json.JSONObject;

//This class creates request packet, sends the request for Ad, and
//notifies the listener about error or success accordingly.
class AdLoadTask extends AsyncTask<Void, Void, Object> {
    interface LoadListener {
        void onSuccess(AdRequest request, AdResponse response);

        void onError(AdRequest request, AdError error, Exception exception);

    }

    LoadListener listener = null;
    AdRequest request = null;
    String authToken;
    HttpClient httpClient = null;
    /**
     * Layout read from the cache when the task is built; it is only used when the server response
     * carries no layout of its own.
     */
    JSONObject json = null;

    AdLoadTask(String authToken, AdRequest request, LoadListener listener, HttpClient httpClient) {

        this.authToken = authToken;
        this.listener = listener;
        this.request = request;
        this.httpClient = httpClient;

        //gets json locally from cache
        this.json = JsonCache.get(request.placementName, request.deviceInfo.orientation);
    }
    @Override
    public Object doInBackground(Void... args) {
        // The result is either an AdResponse or the Exception that stopped the request, which is
        // why the task's result type is Object.
        return sendRequest(args);
    }
    //send request to the url
    public Object sendRequest(Void... args){

        try
        {
            HttpPost post = new HttpPost("https://ads.adnetwork.example/requests");
            post.addHeader("Content-Type", "application/json");
            post.addHeader("Authorization", authToken);
            post.setEntity(request.toEntity());

            // Blocking call on the background thread; any failure here or while parsing the
            // response lands in the catch below.
            HttpResponse httpResponse = httpClient.execute(post);

            AdResponse adResponse	= new AdResponse(httpResponse);

            // A layout sent by the server overwrites the cache entry for this placement and
            // orientation, so later tasks with the same key can fall back to it.
            if (adResponse.getDynamicLayout() != null) {
                JsonCache.put(request.placementName, request.deviceInfo.orientation, adResponse.getDynamicLayout());
            }
            else if (this.json != null){
                //if json is retreived from cache, pass it in adResponse object
                adResponse.setDynamicLayout(this.json);
            }
            return adResponse;

        }
        catch (Exception ex)
        {
            // Returning the exception instead of throwing lets onPostExecute hand it to the
            // listener on the main thread as a GENERIC error.
            return ex;
        }
        finally
        {
            // Runs after either return: the client's connections are shut down and the reference
            // is dropped, so the client serves exactly one request.
            if(httpClient != null){
                ClientConnectionManager ccm = httpClient.getConnectionManager();
                if (ccm != null){
                    ccm.shutdown();
                }

                httpClient = null;
            }

        }

    }
    //call the listener based on the adresponse
    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        try {
            if (result != null) {
                if (result instanceof AdResponse) {
                    AdResponse r = ((AdResponse)result);
                    // Success and filled goes to onSuccess, a failed response becomes an error
                    // carrying the server message, and a successful but unfilled response takes
                    // the last branch with null arguments.
                    if (r.isSuccess() && r.isFilled()) {
                        listener.onSuccess(request, r);
                    } else if (!r.isSuccess()) {
                        listener.onError(request, AdError.GENERIC, new Exception("Response not valid : " + r.getMessage()));
                    } else {
                        listener.onError(null, null, null);
                    }
                } else if (result instanceof Exception) {
                    listener.onError(request, AdError.GENERIC, (Exception) result);

                } else {
                    listener.onError(request, AdError.GENERIC, new Exception("AdLoadTask returns unknown object " + result));
                }
            } else {
                listener.onError(request, AdError.GENERIC, new Exception("AdLoadTask returns null"));
            }
        } catch (Exception e) {
            // Exceptions thrown by the listener are only logged, so they never escape into the
            // main thread's message loop.
            Logger.log(Logger.Level.WARN,
                    "AdResponse was fetched but controller could not be notified");
        }
    }
}
