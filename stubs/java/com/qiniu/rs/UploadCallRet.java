// Small stand-in for the old upload SDK, written from its callers (QiNiuTask, UploadTask): the result
// handed to CallBack.onSuccess once every block is up.
package com.qiniu.rs;

public class UploadCallRet extends CallRet {

    public UploadCallRet(CallRet ret) {
        super(ret.getStatusCode(), ret.getResponse());
    }
}
