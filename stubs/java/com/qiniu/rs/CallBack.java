// Small stand-in for the old upload SDK, written from its callers (QiNiuTask, UploadTask): upload callback.
package com.qiniu.rs;

public abstract class CallBack {
    public abstract void onProcess(long current, long total);

    public abstract void onSuccess(UploadCallRet ret);

    public abstract void onFailure(CallRet ret);
}
