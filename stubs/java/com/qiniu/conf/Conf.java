// Small stand-in for the old upload SDK, written from its callers (QiNiuTask, UploadTask): upload settings.
package com.qiniu.conf;

public class Conf {
    // Settable so that a game, the tests and the example point uploads at their server.
    public static String UP_HOST = "http://127.0.0.1:8080";

    public static final int CHUNK_TRY_TIMES = 3;
}
