// Small stand-in for the old upload SDK, written from its callers (QiNiuTask): holds the upload token.
package com.qiniu.auth;

public class Authorizer {
    private String mUploadToken;

    public void setUploadToken(String uploadToken) {
        mUploadToken = uploadToken;
    }

    public String getUploadToken() {
        return mUploadToken;
    }
}
