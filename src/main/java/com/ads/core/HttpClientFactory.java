/*
 * Builds Apache HTTP clients with a ten-second connection timeout, a ten-second read timeout and
 * an 8 KB socket buffer. Each createHttpClient call returns a brand-new client; the timeout
 * argument is in milliseconds.
 */
package com.ads.core;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {

    private static HttpClientFactory instance = new HttpClientFactory();

    public static DefaultHttpClient createHttpClient() {
        return instance.createClient(10 * 1000);
    }


    private DefaultHttpClient createClient(int timeout) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        return new DefaultHttpClient(params);
    }
}
