// Small stand-in for the old upload SDK, written from its callers (QiNiuTask, UploadTask): request and
// reply helpers.
package com.qiniu.utils;

import com.qiniu.rs.CallRet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class Util {

    public static HttpPost newPost(String url) {
        return new HttpPost(url);
    }

    // Reads the whole body, which also frees the connection. A body that can't be read gives
    // status -1.
    public static CallRet handleResult(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        try {
            String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            return new CallRet(statusCode, body);
        } catch (IOException e) {
            return new CallRet(-1, e.toString());
        }
    }

    public static String urlsafeBase64(String text) {
        return Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
