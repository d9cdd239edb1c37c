/*
 * Runs video uploads in the background, with one UploadJob per video id in mJobs and one thread
 * for each run of a job. publishVideo finds or registers the video, checks the network and starts
 * a job. The job's thread asks get_upload_token for a token and share url, then runs a QiNiuTask
 * whose results come back through onUploadProgress, onUploadCompleted and onUploadFailed. Pause
 * stops the task and waits for the thread; resume starts a new thread on the same job with its
 * kept token. Each state change goes to the video's shareType in the db and to every listener.
 */
package com.ZaldaTo.share;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.HttpUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.MD5Utils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.Result;
import com.ZaldaTo.core.Authorizer;
import com.ZaldaTo.core.IShare;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.core.SdkDbManager;
import com.ZaldaTo.share.task.QiNiuTask;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * Uploads videos: asks the web API for an upload token and share url, then runs a QiNiuTask on a
 * thread of its own per video. Every state change reaches the listeners and the video's shareType
 * in the db.
 */
public class ShareManager extends IShare {
    /**
     * These are the shareType values written to the db; SHARE_NOT_SHARED is never written by this
     * class.
     */
    public static final int SHARE_NOT_SHARED = 0;
    public static final int SHARE_UPLOADING = 1;
    public static final int SHARE_PAUSED = 2;
    public static final int SHARE_SHARED = 3;
    public static final int SHARE_FAILED = 4;

    private Context mContext;
    private SdkDbManager mSdkDb;
    private String mDefaultTitle;
    private String mDefaultDesc;
    private String mShareContent;
    // Listeners are called from the upload threads.
    private List<RecPlay.Sharer.SharerListener> mListeners = new CopyOnWriteArrayList<RecPlay.Sharer.SharerListener>();
    // One upload per video id; kept after it ends so that a resume finds its token.
    private Map<String, UploadJob> mJobs = new HashMap<String, UploadJob>();

    /**
     * stopped, ended and task change only under the job's own lock, which lets a pause and the
     * upload thread agree on whether a task was built.
     */
    private static class UploadJob {
        Video video;
        String title;
        String desc;
        String cid;
        // Set once get_upload_token answered; a resume reuses it.
        String token;
        QiNiuTask task;
        Thread thread;
        boolean stopped;
        // Completed or failed: a pause that waited for the thread leaves the state alone.
        boolean ended;
    }

    public ShareManager(Context context, Authorizer authorizer, SdkDbManager sdkDbManager) {
        mContext = context;
        mSdkDb = sdkDbManager;
    }

    @Override
    public void initialize() {
        LogUtils.i("ShareManager initialized");
    }

    @Override
    public void addShareListener(RecPlay.Sharer.SharerListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeShareListener(RecPlay.Sharer.SharerListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void setDefaultTitle(String title) {
        mDefaultTitle = title;
    }

    @Override
    public void setDefaultDesc(String desc) {
        mDefaultDesc = desc;
    }

    @Override
    public void setShareContent(String content) {
        mShareContent = content;
    }

    @Override
    public String publishVideo(String path, String title, String desc, String cid) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            LogUtils.w("publishVideo: no video file at " + path);
            return null;
        }
        Video video = mSdkDb.getVideoInfoWithPath(path);
        if (video == null) {
            video = buildVideo(path);
            mSdkDb.addVideoFormSDCard(video);
        }
        if (!canUploadOnNetwork()) {
            LogUtils.w("publishVideo: not on Wi-Fi and notwificanupload is off, " + path + " not uploaded");
            return null;
        }
        String videoId = video.getVideoId();
        UploadJob job;
        // Holding mJobs makes the live-thread check and the put one step, so two calls for the
        // same video cannot both start a thread.
        synchronized (mJobs) {
            job = mJobs.get(videoId);
            if (job != null && job.thread != null && job.thread.isAlive()) {
                LogUtils.w("publishVideo: " + videoId + " is already uploading");
                return videoId;
            }
            // A paused, failed or finished job is replaced here, so publishing again drops its
            // kept token and asks for a new one.
            job = new UploadJob();
            job.video = video;
            job.title = title;
            job.desc = desc;
            job.cid = cid;
            mJobs.put(videoId, job);
            start(job);
        }
        return videoId;
    }

    @Override
    public void pausePublishVideo(String videoId) {
        UploadJob job;
        synchronized (mJobs) {
            job = mJobs.get(videoId);
        }
        if (job == null || job.thread == null || !job.thread.isAlive()) {
            LogUtils.w("pausePublishVideo: " + videoId + " is not uploading");
            return;
        }
        // Under the job lock, the stop either reaches a task already built or is seen by the
        // thread before it builds one.
        synchronized (job) {
            job.stopped = true;
            if (job.task != null) {
                job.task.stop();
            }
        }
        // The wait runs outside both locks because the exiting thread takes mJobs and the job
        // lock. It is skipped when the caller is the upload thread itself, such as a listener,
        // which would otherwise wait on itself forever.
        if (Thread.currentThread() != job.thread) {
            try {
                job.thread.join();
            } catch (InterruptedException e) {
                LogUtils.w("pausePublishVideo: interrupted while waiting for " + videoId, e);
            }
        }
        // A run that completed or failed before the stop took hold has set ended, and its state
        // stands.
        synchronized (job) {
            if (job.ended) {
                LogUtils.i("pausePublishVideo: " + videoId + " ended before it could pause");
                return;
            }
        }
        mSdkDb.updateShareType(videoId, SHARE_PAUSED);
        for (RecPlay.Sharer.SharerListener l : mListeners) {
            l.onUploadPaused(videoId);
        }
    }

    @Override
    public void resumePublishVideo(String videoId) {
        synchronized (mJobs) {
            UploadJob job = mJobs.get(videoId);
            if (job == null) {
                LogUtils.w("resumePublishVideo: " + videoId + " was never published");
                return;
            }
            if (job.thread != null && job.thread.isAlive()) {
                LogUtils.w("resumePublishVideo: " + videoId + " is already uploading");
                return;
            }
            synchronized (job) {
                job.stopped = false;
                job.ended = false;
                job.task = null;
            }
            start(job);
        }
    }

    @Override
    public void release() {
        synchronized (mJobs) {
            for (UploadJob job : mJobs.values()) {
                synchronized (job) {
                    job.stopped = true;
                    if (job.task != null) {
                        job.task.stop();
                    }
                }
            }
            mJobs.clear();
        }
        mListeners.clear();
    }

    /**
     * UploadTask.SimpleCallback calls this with a percentage from 0 to 100; only listeners are
     * told, and the db is not written.
     */
    public void onUploadProgress(String videoId, float progress) {
        for (RecPlay.Sharer.SharerListener l : mListeners) {
            l.onUploadProgress(videoId, progress);
        }
    }

    public void onUploadCompleted(String videoId) {
        // ended is set first, so a pause waiting on this thread sees it and does not overwrite
        // shared with paused.
        markEnded(videoId);
        mSdkDb.updateShareType(videoId, SHARE_SHARED);
        for (RecPlay.Sharer.SharerListener l : mListeners) {
            l.onUploadCompleted(videoId);
        }
    }

    public void onUploadFailed(String videoId, int code, String msg) {
        LogUtils.w("upload of " + videoId + " failed: " + code + " " + msg);
        markEnded(videoId);
        mSdkDb.updateShareType(videoId, SHARE_FAILED);
        for (RecPlay.Sharer.SharerListener l : mListeners) {
            l.onUploadFailed(videoId, code, msg);
        }
    }

    /**
     * Releases mJobs before taking the job lock, so it never holds both at once.
     */
    private void markEnded(String videoId) {
        UploadJob job;
        synchronized (mJobs) {
            job = mJobs.get(videoId);
        }
        if (job != null) {
            synchronized (job) {
                job.ended = true;
            }
        }
    }

    // Runs the job on a new thread: first the token (unless a token is kept), then the upload.
    private void start(final UploadJob job) {
        final String videoId = job.video.getVideoId();
        job.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A kept token skips the request; when prepare returns false it has already
                // reported any failure.
                if (job.token == null && !prepare(job)) {
                    return;
                }
                QiNiuTask task;
                // The stopped check, the uploading state and the task assignment share the job
                // lock with pause, so a pause during get_upload_token ends the thread here.
                synchronized (job) {
                    if (job.stopped) {
                        return;
                    }
                    mSdkDb.updateShareType(videoId, SHARE_UPLOADING);
                    task = new QiNiuTask(ShareManager.this, job.video, job.token);
                    job.task = task;
                }
                for (RecPlay.Sharer.SharerListener l : mListeners) {
                    l.onUploadStarted(videoId);
                }
                // Runtime exceptions from the task are reported as a failure with code -1.
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LogUtils.e(LogUtils.getStackTraceString(e));
                    onUploadFailed(videoId, -1, e.toString());
                }
            }
        }, "upload-" + videoId);
        job.thread.start();
    }

    // get_upload_token: keeps the token in the job and reports the share url; false when the job
    // must not go on (failure reported, or paused meanwhile).
    private boolean prepare(UploadJob job) {
        String videoId = job.video.getVideoId();
        for (RecPlay.Sharer.SharerListener l : mListeners) {
            l.onUploadPreparing(videoId);
        }
        Map<String, String> params = new HashMap<String, String>();
        // The video id goes as md5key; an empty title or desc falls back to the default, and null
        // values are sent as empty strings.
        params.put("md5key", videoId);
        params.put("title", TextUtils.isEmpty(job.title) ? textOf(mDefaultTitle) : job.title);
        params.put("desc", TextUtils.isEmpty(job.desc) ? textOf(mDefaultDesc) : job.desc);
        params.put("content", textOf(mShareContent));
        params.put("cid", textOf(job.cid));

        Result<?> result = null;
        String error = "get_upload_token failed";
        try {
            HttpPost post = new HttpPost(Constants.API_HOST + "/v2_video/get_upload_token");
            HttpUtils.setHeaders(post, null);
            HttpUtils.addParams(mContext, post, params);
            HttpResponse response = HttpUtils.getHttpClient().execute(post);
            result = HttpUtils.fromResponse(response, Result.class, true);
        } catch (Exception e) {
            LogUtils.e(LogUtils.getStackTraceString(e));
            error = e.toString();
        }
        String token = null;
        String shareUrl = null;
        // Token and share url are read only from a successful Result whose result_data is a map; a
        // missing share url stays null and reaches listeners as null.
        if (result != null && result.isSuccess() && result.getResult_data() instanceof Map) {
            Map<?, ?> data = (Map<?, ?>) result.getResult_data();
            token = data.get("token") == null ? null : data.get("token").toString();
            shareUrl = data.get("share_url") == null ? null : data.get("share_url").toString();
        }
        // A pause during the request wins: nothing is reported and the token is not kept, so a
        // resume requests a new one.
        synchronized (job) {
            if (job.stopped) {
                return false;
            }
            if (!TextUtils.isEmpty(token)) {
                job.token = token;
            }
        }
        if (TextUtils.isEmpty(token)) {
            // Without a parsed Result the code is -1 with the exception text or the default
            // message; otherwise the server's code and message are used, even for a success that
            // carried no token.
            int code = result == null ? -1 : result.getResult_code();
            String msg = result == null ? error : result.getMsg();
            onUploadFailed(videoId, code, msg);
            return false;
        }
        for (RecPlay.Sharer.SharerListener l : mListeners) {
            l.onUploadPrepared(videoId, shareUrl);
        }
        return true;
    }

    private boolean canUploadOnNetwork() {
        // Only a connected network that is not Wi-Fi consults the notwificanupload preference; in
        // every other case the upload may go ahead.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.getType() != ConnectivityManager.TYPE_WIFI) {
            return PreferencesUtils.getBoolean(mContext, "notwificanupload");
        }
        return true;
    }

    // Built as RecPlay.updateDB builds a recorded video.
    private Video buildVideo(String path) {
        File file = new File(path);
        Video video = new Video();
        video.setVideoId(MD5Utils.getFileMd5(file));
        video.setVideoCreateTime(file.lastModified());
        video.setVideoDuration(AndroidUtils.getMediaDurationTime(path));
        video.setVideoIconUrl(AndroidUtils.getVideoThumbnail(path));
        video.setVideoUrl(path);
        String name = file.getName();
        // Only the last extension is cut and a leading dot is kept: clip.v2.mp4 gives clip.v2, and
        // .mp4 stays .mp4.
        int dot = name.lastIndexOf(".");
        video.setVideoName(dot > 0 ? name.substring(0, dot) : name);
        video.setVideoSize(file.length());
        return video;
    }

    private static String textOf(String s) {
        return s == null ? "" : s;
    }
}
