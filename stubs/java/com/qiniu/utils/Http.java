// Small stand-in for the old upload SDK, written from its callers (QiNiuTask, UploadTask): HTTP client.
package com.qiniu.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Http {
    private static final int TIMEOUT = 30 * 1000;

    // A new client per call: a DefaultHttpClient holds a single connection, and uploads run on
    // several threads.
    public static HttpClient getHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        return new DefaultHttpClient(params);
    }
}
