// Small stand-in for the old upload SDK, written from its callers (QiNiuTask, UploadTask): the reply to
// a mkblk/bput chunk, JSON {"ctx", "offset", "host"}.
package com.qiniu.rs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ChunkUploadCallRet extends CallRet {
    private String mCtx;
    private long mOffset;
    private String mHost;

    public ChunkUploadCallRet(CallRet ret) {
        super(ret.getStatusCode(), ret.getResponse());
        if (ret.isOk() && ret.getResponse() != null) {
            JsonObject json = JsonParser.parseString(ret.getResponse()).getAsJsonObject();
            mCtx = text(json.get("ctx"));
            mHost = text(json.get("host"));
            JsonElement offset = json.get("offset");
            mOffset = offset == null || offset.isJsonNull() ? 0 : offset.getAsLong();
        }
    }

    private static String text(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    public String getCtx() {
        return mCtx;
    }

    public long getOffset() {
        return mOffset;
    }

    public String getHost() {
        return mHost;
    }
}
