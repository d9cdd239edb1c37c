/*
 * Helpers for the SDK's POST requests to its web API, using Apache HttpClient and Gson. A caller
 * gets a fresh client from getHttpClient, sets the JSON Accept headers with setHeaders and fills
 * the body with one of the addParams overloads. It then executes the post and hands the response
 * to fromResponse. Both addParams overloads send the caller's params plus appId, appKey, channelId
 * and channelKey from PreferencesUtils and the app's package name. fromResponse consumes the
 * entity on every path, so the response is finished with whatever it returns.
 */
package com.ZaldaTo.common.utils;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

    /**
     * 10000 ms, used for both the connect timeout and the socket read timeout.
     */
    private static final int TIME_OUT = 10 * 1000;

    /**
     * A new client per call: the callers run on several threads at once, which the default
     * single-connection manager does not allow.
     */
    public static HttpClient getHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
        HttpConnectionParams.setSoTimeout(params, TIME_OUT);
        return new DefaultHttpClient(params);
    }

    public static void setHeaders(HttpPost post, Map<String, String> extra) {
        post.setHeader("Accept", "application/json");
        post.setHeader("Accept-Charset", "UTF-8");
        // setHeader replaces a header of the same name, so extra can override the two defaults
        // above; a null map adds nothing.
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                post.setHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * @return the JSON body parsed into clazz, or null on a non-200 or unreadable reply
     */
    public static <T> T fromResponse(HttpResponse response, Class<T> clazz, boolean logBody) {
        HttpEntity entity = response.getEntity();
        try {
            int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 is accepted; 201 or 204 also give null.
            if (statusCode != HttpStatus.SC_OK) {
                LogUtils.w("fromResponse statusCode = " + statusCode);
                return null;
            }
            if (entity == null) {
                return null;
            }
            String body = EntityUtils.toString(entity, Consts.UTF_8);
            if (logBody) {
                LogUtils.d("fromResponse body = " + body);
            }
            // An empty body makes Gson return null, and malformed JSON throws into the catch,
            // which returns null too.
            return new Gson().fromJson(body, clazz);
        } catch (Exception e) {
            LogUtils.e("fromResponse failed. " + LogUtils.getStackTraceString(e));
            return null;
        } finally {
            try {
                // Runs on every path, including the early returns, so the entity's content is read
                // out; a failure here is dropped.
                EntityUtils.consume(entity);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets a UTF-8 form of params plus the app's credentials and package name.
     */
    public static void addParams(Context context, HttpPost post, Map<String, String> params) {
        // Field order follows the HashMap, so it is not fixed.
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : withAppParams(context, params).entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        // Encoded as application/x-www-form-urlencoded in UTF-8, so "My run" is sent as My+run.
        post.setEntity(new UrlEncodedFormEntity(pairs, Consts.UTF_8));
    }

    /**
     * The same fields as a multipart form, with file as a binary part under fileKey.
     */
    public static void addParams(Context context, HttpPost post, Map<String, String> params, File file, String fileKey) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(Consts.UTF_8);
        ContentType textType = ContentType.create("text/plain", Consts.UTF_8);
        for (Map.Entry<String, String> entry : withAppParams(context, params).entrySet()) {
            builder.addTextBody(entry.getKey(), entry.getValue(), textType);
        }
        // The part is typed application/octet-stream and carries the file's own name, such as
        // run.mp4.
        builder.addBinaryBody(fileKey, file, ContentType.DEFAULT_BINARY, file.getName());
        post.setEntity(builder.build());
    }

    /** A null value is sent as "". */
    private static Map<String, String> withAppParams(Context context, Map<String, String> params) {
        // A copy, so the caller's map is left as it was.
        Map<String, String> all = new HashMap<String, String>();
        if (params != null) {
            all.putAll(params);
        }
        // Put after the caller's params, so a caller key named appId, appKey, channelId,
        // channelKey or packageName is overwritten.
        all.put("appId", PreferencesUtils.getString(context, "appId"));
        all.put("appKey", PreferencesUtils.getString(context, "appKey"));
        all.put("channelId", PreferencesUtils.getString(context, "channelId"));
        all.put("channelKey", PreferencesUtils.getString(context, "channelKey"));
        all.put("packageName", context.getPackageName());
        for (Map.Entry<String, String> entry : all.entrySet()) {
            if (entry.getValue() == null) {
                // Changing an entry's value is not a structural change, so it is allowed while
                // iterating the HashMap.
                entry.setValue("");
            }
        }
        return all;
    }
}
