// Small stand-in for the old upload SDK, written from its callers (QiNiuTask, UploadTask): only the
// finished-block record of a resumable upload.
package com.qiniu.resumableio;

public class SliceUploadTask {

    public static class Block {
        private int mIdx;
        private String mCtx;
        private long mLength;
        private String mHost;

        public Block(int idx, String ctx, long length, String host) {
            mIdx = idx;
            mCtx = ctx;
            mLength = length;
            mHost = host;
        }

        public int getIdx() {
            return mIdx;
        }

        public String getCtx() {
            return mCtx;
        }

        public long getLength() {
            return mLength;
        }

        public String getHost() {
            return mHost;
        }
    }
}
