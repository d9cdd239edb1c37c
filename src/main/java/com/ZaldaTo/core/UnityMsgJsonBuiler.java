package com.ZaldaTo.core;

import com.google.gson.Gson;

/**
 * The JSON text of a message to Unity. Only the fields that were set appear in it: they are
 * boxed and Gson leaves out nulls.
 */
public class UnityMsgJsonBuiler {
    private Integer errCode;
    private String errMsg;
    private String videoId;
    private Float progress;
    private String shareUrl;

    public UnityMsgJsonBuiler build() {
        return this;
    }

    public UnityMsgJsonBuiler setErrCode(int errCode) {
        this.errCode = errCode;
        return this;
    }

    public UnityMsgJsonBuiler setErrMsg(String errMsg) {
        this.errMsg = errMsg;
        return this;
    }

    public UnityMsgJsonBuiler setVideoId(String videoId) {
        this.videoId = videoId;
        return this;
    }

    public UnityMsgJsonBuiler setProgress(float progress) {
        this.progress = progress;
        return this;
    }

    public UnityMsgJsonBuiler setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
        return this;
    }

    public String create() {
        return new Gson().toJson(this);
    }
}
