/*
 * Uploads a recorded video to Qiniu in blocks and can resume an interrupted upload, then registers
 * the finished file with the app's own API. The constructor loads the blocks that a per-video
 * cache file records as already sent. The parent task can then skip them through
 * getFromUploadedBlocks, while the URL and header hooks build the block requests. The callback
 * appends each finished block to that file. Once every block is done, it joins the block contexts
 * with a mkfile request and posts the video metadata with retries. The cache file is deleted only
 * after mkfile is accepted.
 */
package com.ZaldaTo.share.task;

import android.os.Environment;
import android.text.TextUtils;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.HttpUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.share.QnResult;
import com.ZaldaTo.share.ShareManager;
import com.google.gson.Gson;
import com.qiniu.auth.Authorizer;
import com.qiniu.conf.Conf;
import com.qiniu.resumableio.SliceUploadTask;
import com.qiniu.rs.CallBack;
import com.qiniu.rs.CallRet;
import com.qiniu.rs.ChunkUploadCallRet;
import com.qiniu.rs.PutExtra;
import com.qiniu.rs.UploadCallRet;
import com.qiniu.utils.Http;
import com.qiniu.utils.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class QiNiuTask extends UploadTask {
    /**
     * Host used for every mkblk request that starts a new block; it starts as Conf.UP_HOST and is
     * not reassigned in this class.
     */
    private volatile String orginHost = Conf.UP_HOST;
    private MyFileBlockRecord mBlockRecord;
    /**
     * Blocks read back from the cache file; stays null when no file exists or reading failed, so
     * nothing is skipped.
     */
    private List<SliceUploadTask.Block> hasUploadBlocks;
    private Authorizer auth = null;
    private PutExtra extra;
    private String mVideoId;

    /**
     * Field initializers run before this body, so callback is already built when setCallback is
     * reached. The record is loaded last, after the video id it is keyed by has been read.
     */
    public QiNiuTask(ShareManager shareManager, Video uploadingFile, String uploadToken) {
        super(shareManager, uploadingFile);
        auth = new Authorizer();
        auth.setUploadToken(uploadToken);
        mVideoId = uploadingFile.getVideoId();
        extra = new PutExtra();
        extra.params = new HashMap<String, String>();
        // Only params whose key starts with "x:" are copied into the mkfile URL by buildMkfileUrl,
        // so this entry ends up there as a path segment.
        extra.params.put("x:a", "bb");
        mBlockRecord = new MyFileBlockRecord(mVideoId);
        setCallback(callback);
        // An existing but empty or all-malformed file gives an empty list rather than null.
        List<SliceUploadTask.Block> blks = mBlockRecord.load();
        if (blks != null) {
            /*** for debug ***/
            String s = "blks.size(): " + blks.size() + " ==> ";
            for (SliceUploadTask.Block b : blks) {
                s += b.getIdx() + ", ";
            }
            s += "\r\n";
            LogUtils.d("startUpload pre =" + s);
            /*** for debug ***/
            hasUploadBlocks = blks;
        }
    }

    /**
     * Bridges the parent's upload events to the block record and to the final mkfile and metadata
     * steps.
     */
    protected final CallBack callback = new SimpleCallback() {
        @Override
        public void onSuccess(UploadCallRet ret) {
            // Success is passed on only when mkfile and the metadata save both worked; otherwise
            // onAllBlocksSuccess has already reported the failure to the share manager.
            if (onAllBlocksSuccess(ret)) {
                super.onSuccess(ret);
            }
        }

        @Override
        public void onProcess(long current, long total) {
            super.onProcess(current, total);
        }

        @Override
        public void onBlockSuccess(SliceUploadTask.Block blk) {
            // Each block is written as soon as it succeeds, so a later task for the same video id
            // can skip it even if this upload dies midway.
            if (mBlockRecord != null) {
                mBlockRecord.serialize(blk);
            }
            super.onBlockSuccess(blk);
        }

        @Override
        public void onFailure(CallRet ret) {
            super.onFailure(ret);
        }

        private CallRet mkfile() {
            // Needs at least one block: an empty list fails in get(size - 1) here and in
            // substring(1) inside mkCtx. The contexts keep the list's order, and the request goes
            // to the host of the last block.
            List<SliceUploadTask.Block> rets = mExistsBlocks;
            String ctx = mkCtx(rets);
            String lastHost = rets.get(rets.size() - 1).getHost();
            return mkfile(ctx, lastHost, Conf.CHUNK_TRY_TIMES + 1);
        }

        // Joins contexts with commas by prefixing each one and dropping the first character, e.g.
        // "a", "b" gives ",a,b" and then "a,b".
        private String mkCtx(List<SliceUploadTask.Block> rets) {
            StringBuffer sb = new StringBuffer();
            for (SliceUploadTask.Block ret : rets) {
                sb.append(",").append(ret.getCtx());
            }
            return sb.substring(1);
        }

        // Recursive retry: 579 is returned as is, 5xx and 400 are retried while time is above
        // zero, and an exception is retried the same way but rethrown unchecked once time reaches
        // zero. Starting from CHUNK_TRY_TIMES + 1, that allows CHUNK_TRY_TIMES + 2 attempts in
        // all.
        private CallRet mkfile(String ctx, String lastHost, int time) {
            CallRet ret;
            try {
                String url = buildMkfileUrl(lastHost);
                HttpPost post = Util.newPost(url);
                setHeaders(post);
                post.setEntity(new StringEntity(ctx));
                HttpResponse response = Http.getHttpClient().execute(post);
                ret = Util.handleResult(response);
                int statusCode = ret.getStatusCode();
                if (statusCode == 579) {
                    // skip
                } else if (statusCode / 100 == 5 && time > 0) {
                    ret = mkfile(ctx, lastHost, time - 1);
                } else if (statusCode == 400 && time > 0) {
                    ret = mkfile(ctx, lastHost, time - 1);
                }
            } catch (Exception e) {
                if (time <= 0) {
                    throw new RuntimeException(e);
                } else {
                    ret = mkfile(ctx, lastHost, time - 1);
                }
            }
            return ret;
        }

        private String buildMkfileUrl(String lastHost) {
            // Builds host/mkfile/<total size>, then /key/ with the url-safe Base64 of the video
            // id, an optional /mimeType/ segment, and one /x:name/<Base64 value> pair per custom
            // param, e.g. .../x:a/<Base64 of "bb">.
            StringBuilder url = new StringBuilder(lastHost + "/mkfile/" + mFileSize);

            if (mVideoId != null)
                url.append("/key/").append(Util.urlsafeBase64(mVideoId));

            if (extra.mimeType != null && extra.mimeType.trim().length() != 0)
                url.append("/mimeType/").append(Util.urlsafeBase64(extra.mimeType));

            if (extra.params != null) {
                for (Map.Entry<String, String> param : extra.params.entrySet()) {
                    if (param.getKey().startsWith("x:")) {
                        url.append("/").append(param.getKey()).append("/")
                                .append(Util.urlsafeBase64(param.getValue()));
                    }
                }
            }
            return url.toString();
        }


        protected boolean onAllBlocksSuccess(UploadCallRet ret) {
            LogUtils.d("upload_dev", "qiniu__notifySuccess");
            CallRet callRet = mkfile();
            LogUtils.d("mkfile ret = " + (callRet == null ? null : callRet.toString()));
            // A null result, an ok result or status 614 all continue to the metadata step; any
            // other result ends the upload as failed with the result text.
            if (callRet == null || callRet.isOk() || callRet.getStatusCode() == 614) {
                if (mBlockRecord != null) {
                    // The record is dropped before the metadata save, so if saving fails
                    // afterwards, a new task for this video starts with no blocks to skip.
                    mBlockRecord.remove();
                }
                Gson gson = new Gson();
                QnResult qiniuResponse = gson.fromJson(callRet.getResponse(), QnResult.class);
                if (saveVideoData(mShareFile, qiniuResponse)) {
                    return true;
                } else {
                    mShareManager.onUploadFailed(mVideoId, 0, "saveVideoData failed");
                }
            } else {
                mShareManager.onUploadFailed(mVideoId, 0, callRet.toString());
            }

            return false;
        }

        // Sends the Qiniu hash and persistentId with the video id and duration. When the video has
        // an icon URL, that file is used as the cover; otherwise a generated thumbnail path is
        // used. Without either, only the form fields are sent.
        protected boolean saveVideoData(Video info, QnResult qiniuResponse) {
            File cover = null;
            String videoFilePath = mShareFile.getVideoUrl();
            String duration = AndroidUtils.getMediaDuration(videoFilePath);
            HashMap<String, String> maps = new HashMap<String, String>();
            maps.put("md5key", mVideoId);
            maps.put("hash", qiniuResponse.getHash());
            maps.put("key", mVideoId);
            maps.put("persistentId", qiniuResponse.getPersistentId());
            maps.put("duration", duration);
            maps.put("qiniu_swich", String.valueOf(1));
            HttpPost httpPost = new HttpPost(Constants.API_HOST + "/v2_video/save_video_data?ysx_api_version=2.0");
            String icon = mShareFile.getVideoIconUrl();
            if (TextUtils.isEmpty(icon)) {
                icon = AndroidUtils.getVideoThumbnail(videoFilePath);
            }
            if (TextUtils.isEmpty(icon)) {
                HttpUtils.addParams(RecPlay.context, httpPost, maps);
            } else {
                cover = new File(icon);
                HttpUtils.addParams(RecPlay.context, httpPost, maps, cover, "cover");
            }
            try {
                // The cover file is deleted once the request finishes, whatever the outcome, and
                // this includes a file named by the video's own icon URL.
                return executeSaveVideoData(httpPost, cover, 10);
            } finally {
                if (cover != null && cover.exists()) {
                    cover.delete();
                }
            }
        }

        // This makes at most maxTry attempts, reusing the same post, each after a 100 ms pause. A
        // non-200 status and any exception both use up one try. With 10 tries, it returns false
        // after 10 failures, and at once when the thread is interrupted.
        private boolean executeSaveVideoData(HttpPost httpPost, File cover, int maxTry) {
            if (maxTry <= 0) {
                return false;
            }
            try {
                // The pause comes before every attempt, including the first.
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
                return false;
            }
            try {
                HttpResponse httpResp = HttpUtils.getHttpClient().execute(httpPost);
                StatusLine sl = httpResp.getStatusLine();
                int scode = sl.getStatusCode();
                LogUtils.d("statusCode = " + scode);
                if (scode == 200) {
                    return true;
                }
            } catch (UnsupportedEncodingException ue) {
                LogUtils.e(LogUtils.getStackTraceString(ue));
                return executeSaveVideoData(httpPost, cover, --maxTry);
            } catch (ClientProtocolException cle) {
                LogUtils.e(LogUtils.getStackTraceString(cle));
                return executeSaveVideoData(httpPost, cover, --maxTry);
            } catch (IOException ioe) {
                LogUtils.e(LogUtils.getStackTraceString(ioe));
                return executeSaveVideoData(httpPost, cover, --maxTry);
            } catch (Exception ioe) {
                LogUtils.e(LogUtils.getStackTraceString(ioe));
                return executeSaveVideoData(httpPost, cover, --maxTry);
            }
            // A response other than 200 reaches this line and uses up one try, just as an
            // exception does.
            return executeSaveVideoData(httpPost, cover, --maxTry);
        }
    };

    @Override
    protected SliceUploadTask.Block getFromUploadedBlocks(int index) {
        if (hasUploadBlocks != null) {
            for (SliceUploadTask.Block b : hasUploadBlocks) {
                if (index == b.getIdx()) {
                    return b;
                }
            }
        }
        return null;
    }

    @Override
    protected String getMkblkUrl(long blkSize) {
        return orginHost + "/mkblk/" + blkSize;
    }

    @Override
    protected String getBlkUrl(ChunkUploadCallRet callRet) {
        // Continues a block at the host, context and offset of the last chunk reply, e.g. host h,
        // ctx c, offset 262144 gives h/bput/c/262144; a null reply gives a null URL.
        return callRet != null ? (callRet.getHost() + "/bput/" + callRet.getCtx() + "/" + callRet.getOffset()) : null;
    }

    @Override
    protected Map<String, String> getHeader() {
        Map<String, String> headers = new HashMap<String, String>();
        // Every block, chunk and mkfile request carries the upload token given to the constructor
        // in this header form.
        headers.put("Authorization", "UpToken " + auth.getUploadToken());
        return headers;
    }

    /**
     * One append-only text file per video id under a shared cache directory; each line holds one
     * block as index,ctx,length,host.
     */
    static class MyFileBlockRecord {
        private File file;
        private String id;
        private static String split = ",";

        public MyFileBlockRecord(String id) {
            this.id = id;
            initDir();
        }

        private void initDir() {
            // At this point file names the cache directory itself, so mkdirs creates the
            // directory; it is then replaced by the per-id file inside it.
            File cdir = new File(Environment.getExternalStorageDirectory().getPath() + "/youshixiu/");
            file = new File(cdir, "._qn_upload_cache");
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(file, id);
        }

        private void initFile() {
            // The file is created lazily on the first serialize, so load finds nothing until a
            // block has succeeded.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns null if the file is missing or reading throws. Lines that do not parse are
         * skipped, which includes the blank first line left by serialize.
         */
        public List<SliceUploadTask.Block> load() {
            if (!file.exists()) {
                return null;
            }
            FileReader freader = null;
            BufferedReader reader = null;
            try {
                List<SliceUploadTask.Block> blks = new ArrayList<SliceUploadTask.Block>();
                freader = new FileReader(file);
                reader = new BufferedReader(freader);
                String l;
                while ((l = reader.readLine()) != null) {
                    SliceUploadTask.Block b = fromCsv(l);
                    if (b != null) {
                        blks.add(b);
                    }
                    LogUtils.d("File Load", l);
                }
                return blks;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                    }
                }
                if (freader != null) {
                    try {
                        freader.close();
                    } catch (Exception ex) {
                    }
                }
            }
            return null;
        }

        public void serialize(SliceUploadTask.Block blk) {
            initFile();
            String l = toCsv(blk);

            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(file, true));
                // The line break goes before the record, so the file starts with an empty line and
                // never ends with a dangling one.
                writer.newLine();
                writer.write(l);
                LogUtils.d("File Write", l);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }

        public void remove() {
            if (file != null && file.isFile()) {
                file.delete();
            }
        }

        /**
         * Needs at least four comma-separated fields; extra fields are ignored, and a number that
         * fails to parse yields null so load skips the line.
         */
        private SliceUploadTask.Block fromCsv(String l) {
            SliceUploadTask.Block blk = null;
            String[] s = l.split(split);
            if (s.length >= 4) {
                try {
                    int idx = Integer.parseInt(s[0]);
                    String ctx = s[1];
                    long blksize = Long.parseLong(s[2]);
                    String host = s[3];
                    blk = new SliceUploadTask.Block(idx, ctx, blksize, host);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return blk;
        }

        private String toCsv(SliceUploadTask.Block blk) {
            // Field order must match fromCsv, e.g. index 3, ctx abc, length 4194304, host h is
            // written as "3,abc,4194304,h".
            return blk.getIdx() + split + blk.getCtx() + split + blk.getLength() + split + blk.getHost();
        }
    }
}
