// Small stand-in for the old upload SDK, written from its callers (QiNiuTask, UploadTask): the status
// and body of one reply.
package com.qiniu.rs;

public class CallRet {
    protected int statusCode;
    protected String response;

    public CallRet(int statusCode, String response) {
        this.statusCode = statusCode;
        this.response = response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponse() {
        return response;
    }

    public boolean isOk() {
        return statusCode / 100 == 2;
    }

    @Override
    public String toString() {
        return "CallRet{statusCode=" + statusCode + ", response=" + response + "}";
    }
}
