/*
 * Uploads one video file block by block, each block as a run of chunks posted to urls the subclass
 * builds, with retries per chunk. run walks the blocks in order and skips those the subclass
 * reports as already on the server. It reports progress, each finished block, success or failure
 * through the CallBack set by setCallback, and SimpleCallback turns those into ShareManager calls.
 * stop, from any thread, makes run return at the next chunk boundary without a callback.
 */
package com.ZaldaTo.share.task;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.share.ShareManager;
import com.qiniu.conf.Conf;
import com.qiniu.resumableio.SliceUploadTask;
import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.ChunkUploadCallRet;
import com.qiniu.rs.UploadCallRet;
import com.qiniu.utils.Http;
import com.qiniu.utils.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;

/**
 * A resumable upload of one video: the file is cut into blocks of BLOCK_SIZE, each sent as chunks of
 * CHUNK_SIZE; the first chunk of a block makes it (mkblk), each next one is put after the previous
 * reply (bput). Subclasses name the urls, the headers and the blocks already on the server.
 */
public abstract class UploadTask implements Runnable {
    /**
     * Sixteen chunks make a full block; a 10 MiB file gives blocks of 4, 4 and 2 MiB, and the last
     * block has 8 chunks.
     */
    protected static final int BLOCK_SIZE = 4 * 1024 * 1024;
    protected static final int CHUNK_SIZE = 256 * 1024;

    protected ShareManager mShareManager;
    protected Video mShareFile;
    protected long mFileSize;
    // Finished blocks, in index order; mkfile joins their ctx in this order.
    protected List<SliceUploadTask.Block> mExistsBlocks = new ArrayList<SliceUploadTask.Block>();

    private CallBack mCallback;
    /**
     * Set by stop on another thread and read by the upload thread between chunks and tries.
     */
    private volatile boolean mStopped = false;

    public UploadTask(ShareManager shareManager, Video shareFile) {
        mShareManager = shareManager;
        mShareFile = shareFile;
    }

    /**
     * Must be called before run, since every path of run that reports goes through this callback.
     */
    public void setCallback(CallBack callback) {
        mCallback = callback;
    }

    protected void setHeaders(HttpPost post) {
        Map<String, String> headers = getHeader();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                post.setHeader(header.getKey(), header.getValue());
            }
        }
    }

    /**
     * Takes effect between chunks; afterwards run() returns without calling back.
     */
    public void stop() {
        mStopped = true;
    }

    @Override
    public void run() {
        File file = new File(mShareFile.getVideoUrl());
        mFileSize = file.length();
        // A file that does not exist or has zero length fails at once with code -1.
        if (mFileSize <= 0) {
            LogUtils.w("upload: empty or missing file " + file.getPath());
            mCallback.onFailure(new CallRet(-1, "empty or missing file " + file.getPath()));
            return;
        }
        // Ceiling division: 10485760 bytes gives (10485760 + 4194303) / 4194304 = 3 blocks.
        int blockCount = (int) ((mFileSize + BLOCK_SIZE - 1) / BLOCK_SIZE);
        // Holds the latest chunk reply for onSuccess; when every block was already uploaded, it
        // stays this initial 200 reply.
        CallRet lastRet = new CallRet(200, "");
        long done = 0;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            for (int i = 0; i < blockCount; i++) {
                long blockStart = (long) i * BLOCK_SIZE;
                long blockLength = Math.min(BLOCK_SIZE, mFileSize - blockStart);
                SliceUploadTask.Block uploaded = getFromUploadedBlocks(i);
                if (uploaded != null) {
                    mExistsBlocks.add(uploaded);
                    // Reused blocks count toward done, so later progress includes them, but no
                    // progress call is made for them.
                    done += blockLength;
                    continue;
                }

                ChunkUploadCallRet chunkRet = null;
                long offset = 0;
                // blockStart is below the file size for every index, so this loop runs at least
                // once and chunkRet is set when the block is built.
                while (offset < blockLength) {
                    if (mStopped) {
                        return;
                    }
                    int chunkLength = (int) Math.min(CHUNK_SIZE, blockLength - offset);
                    byte[] chunk = new byte[chunkLength];
                    raf.seek(blockStart + offset);
                    raf.readFully(chunk);
                    // The first chunk of a block goes to the mkblk url with the whole block's
                    // length; each later chunk goes to the url built from the previous chunk's
                    // reply.
                    String url = offset == 0 ? getMkblkUrl(blockLength) : getBlkUrl(chunkRet);
                    CallRet ret = putChunk(url, chunk);
                    // A stop during the request drops its reply, success or failure, without a
                    // callback.
                    if (mStopped) {
                        return;
                    }
                    if (!ret.isOk()) {
                        LogUtils.w("upload: chunk of block " + i + " failed: " + ret);
                        mCallback.onFailure(ret);
                        return;
                    }
                    chunkRet = new ChunkUploadCallRet(ret);
                    lastRet = ret;
                    offset += chunkLength;
                    done += chunkLength;
                    mCallback.onProcess(done, mFileSize);
                }

                // The block's ctx and host come from its last chunk's reply.
                SliceUploadTask.Block block = new SliceUploadTask.Block(i, chunkRet.getCtx(), blockLength,
                        chunkRet.getHost());
                mExistsBlocks.add(block);
                // Only SimpleCallback has the per-block hook; other callbacks get only progress,
                // success and failure.
                if (mCallback instanceof SimpleCallback) {
                    ((SimpleCallback) mCallback).onBlockSuccess(block);
                }
            }
        } catch (IOException e) {
            LogUtils.e(LogUtils.getStackTraceString(e));
            // After a stop, an IOException is logged but not reported.
            if (!mStopped) {
                mCallback.onFailure(new CallRet(-1, e.toString()));
            }
            return;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
        // A stop after the last block still suppresses onSuccess.
        if (mStopped) {
            return;
        }
        mCallback.onSuccess(new UploadCallRet(lastRet));
    }

    // Up to Conf.CHUNK_TRY_TIMES tries; the last reply (or error as status -1) when none succeeds.
    private CallRet putChunk(String url, byte[] chunk) {
        CallRet ret = null;
        for (int t = 0; t < Conf.CHUNK_TRY_TIMES; t++) {
            // A stop before the first try yields a -1 stopped reply, which run drops because it
            // checks the flag next.
            if (mStopped) {
                break;
            }
            try {
                // Each try builds a new request with the same chunk bytes; a non-OK reply is kept
                // and retried the same way as an exception.
                HttpPost post = Util.newPost(url);
                setHeaders(post);
                post.setEntity(new ByteArrayEntity(chunk, ContentType.APPLICATION_OCTET_STREAM));
                HttpResponse response = Http.getHttpClient().execute(post);
                ret = Util.handleResult(response);
                if (ret.isOk()) {
                    return ret;
                }
            } catch (Exception e) {
                ret = new CallRet(-1, e.toString());
            }
            LogUtils.d("upload: try " + (t + 1) + " to " + url + " -> " + ret);
        }
        return ret != null ? ret : new CallRet(-1, "stopped");
    }

    /**
     * Returns the block already on the server for this index, or null to upload it.
     */
    protected abstract SliceUploadTask.Block getFromUploadedBlocks(int index);

    protected abstract String getMkblkUrl(long blkSize);

    protected abstract String getBlkUrl(ChunkUploadCallRet lastChunkRet);

    protected abstract Map<String, String> getHeader();

    /**
     * Forwards progress, success and failure of this task's video to the ShareManager.
     */
    public abstract class SimpleCallback extends CallBack {

        @Override
        public void onProcess(long current, long total) {
            // Gives the percentage of bytes done: 5242880 of 10485760 gives 50.0, and a zero total
            // gives 0.
            float progress = total > 0 ? current * 100f / total : 0f;
            mShareManager.onUploadProgress(mShareFile.getVideoId(), progress);
        }

        @Override
        public void onSuccess(UploadCallRet ret) {
            mShareManager.onUploadCompleted(mShareFile.getVideoId());
        }

        @Override
        public void onFailure(CallRet ret) {
            mShareManager.onUploadFailed(mShareFile.getVideoId(), ret.getStatusCode(), ret.getResponse());
        }

        // Called after each block the server has finished, before the next one starts.
        public void onBlockSuccess(SliceUploadTask.Block block) {
        }
    }
}
