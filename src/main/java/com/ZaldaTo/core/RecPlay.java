/*
 * Static entry point that sets up and exposes video recording, video upload and sharing, a local
 * video database and an authorizer, all held in static fields that the nested Recorder and Sharer
 * facades read. A host must store an app id and key, through setAppToken or manifest metadata,
 * before calling initialize. initialize creates the storage folder, copies raw config files,
 * builds the managers in a fixed order and stops at the first one that cannot be created; release
 * tears them down again. Recorder and share events also reach listeners defined here, which hold a
 * wake lock while recording and forward each event as a JSON string to Unity through a reflected
 * UnitySendMessage when that delegate is enabled. A background task reconciles the .mp4 files in
 * the video folder with the database, and plugin UI classes named in a config file are loaded and
 * driven by reflection.
 */
package com.ZaldaTo.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ZaldaTo.common.LYContext;
import com.ZaldaTo.common.RecException;
import com.ZaldaTo.common.User;
import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.ConfigUtils;
import com.ZaldaTo.common.utils.FileUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.MD5Utils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.common.utils.StatUtils;
import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Every field and method is static, so a single set of managers is shared by the nested Recorder
 * and Sharer classes, the lifecycle callback and the listeners below. Code that touches a manager
 * must expect it to be null before initialize succeeds and after release.
 */
@SuppressLint("NewApi")
public class RecPlay {
    /**
     * Both MIME strings are passed to the MediaStore selection in getVideo, so a row with either
     * type matches.
     */
    private static final String MIME_TYPE = "video/ext-mp4";
    private static final String MINI_TYPE = "video/mp4";
    /**
     * Set to the Application by initialize; showToolBar fills it from an activity if it is still
     * null. release does not clear it.
     */
    public static Context context = null;
    private static CheckVideoForDbTask checkVideoForDbTask;
    private static Authorizer sAuthorizer;
    /**
     * Protected so other classes in the package can reach the database manager; release sets it
     * back to null.
     */
    protected static SdkDbManager sSdkDbManager;
    private static IShare sShare;
    /**
     * Acquired in onRecordingStarted and released by releaseWakeMode on stop, on failure or in
     * release, so at most one lock exists at a time.
     */
    private static PowerManager.WakeLock sWakeLock;
    private static RecordManager sRecordManager;
    /**
     * Becomes true only at the end of initialize, after every manager was created; every early
     * return leaves it false, even though managers created before the failure stay in their
     * fields.
     */
    private static boolean isInitialize = false;
    /**
     * Gates sendMsgToUnity3D; set together with the reflected method by setUnityRecordingDelegate
     * and cleared by release.
     */
    private static boolean isUnityDelegate = false;
    /**
     * Passed as the first argument of UnitySendMessage, naming the object that should receive the
     * callbacks.
     */
    private static String unity3dObj = "RecPlayPrefab";
    private static String PACKAGE_NAME;
    private static Method toUnityMethod;
    /**
     * getVideoDir appends the package name directly to this value without a separator, so the base
     * directory needs a trailing slash: a base of ".../rec/" and package "com.a.b" give
     * ".../rec/com.a.b".
     */
    private static String VIDEO_FOLDER;// 此目录为使用SDK时生成的目录
    /**
     * Evaluated once when the class loads; it ends with a slash, which getVideoDir depends on.
     */
    public static String DEFAULT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/youshixiu/";
    /**
     * Cached plugin UI instance and its class, created lazily by getUI and driven by uiOnResume
     * and uiOnPause.
     */
    private static Object recplayUI;
    private static Class<?> uiClass;
    /**
     * Copied into the database manager during initialize, so setKeepAutoRecVideoCount has to run
     * before initialize to take effect there.
     */
    private static int autoRecordNum = 0;
    private static ConnectionChangeReceiver sConnectionChangeReceiver = null;

    public static boolean USE_BAIDU_STAT = true;

    /**
     * Only stores the flag in preferences under "showRecordToolbar"; nothing in this class reads
     * it back.
     */
    public static void showRecordToolbar(Context context, boolean isShowRecordToolbar) {
        PreferencesUtils.putBoolean(context, "showRecordToolbar", isShowRecordToolbar);
    }

    /**
     * Uses DEFAULT_PATH, which already ends with a slash as getVideoDir requires.
     */
    public static boolean initialize(Application application) {
        return initialize(application, DEFAULT_PATH);
    }

    /**
     * Order matters: the preference values and the config files must exist before any manager is
     * built, and the database manager must exist before the scan task starts. Returns false on a
     * recoverable problem and throws when the application is null or no app id and key were
     * stored.
     */
    public static boolean initialize(Application application, String baseDir) {
        // A second call after success returns true without rebuilding anything; after release the
        // flag is false again, so the full setup runs once more.
        if (isInitialize) {
            LogUtils.i("LyCore already initialized.");
            return true;
        }

        if (application == null) {
            throw new RuntimeException("application not allow null.");
        }

        // No external storage means no video folder, so the call fails before any static state is
        // touched.
        if (!AndroidUtils.hasSdcard()) {
            isInitialize = false;
            LogUtils.e("The device does not have sdcard.");
            return false;
        }

        context = application;
        PACKAGE_NAME = application.getPackageName();
        // Only a literal "/sdcard/" prefix is rewritten; for example "/sdcard/rec/" becomes the
        // real external storage root followed by "/rec/".
        if (baseDir.startsWith("/sdcard/")) {
            baseDir = baseDir.replaceFirst("/sdcard/", Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator);
            LogUtils.i("change /sdcard/ to real external storage directory. baseDir = " + baseDir);
        }
        VIDEO_FOLDER = baseDir;
        // If the folder cannot be created, initialize fails before logging is redirected into it.
        if (!FileUtils.createDir(baseDir)) {
            LogUtils.e("The directory[" + baseDir + "] is invalid.");
            isInitialize = false;
            return false;
        }
        // Log files go under baseDir/packageName/log, next to the video folder that getVideoDir
        // returns.
        LogUtils.setPath(baseDir + File.separator + PACKAGE_NAME + File.separator + "log", "", "log");

        LogUtils.i("current Sdk version : V1.0.21_1522_20151225 model : " + Build.MODEL);
        LogUtils.d("packageName = " + PACKAGE_NAME);

        // Manifest metadata runs before the id check below, so RECPLAY_APPID and RECPLAY_APPKEY in
        // the manifest satisfy it without a setAppToken call.
        parseApplicationMetadata(context);

        // Writes default channel values when none were stored, so later code finds a channel id.
        checkAboutChannel(context);

        String appId = PreferencesUtils.getString(context, "appId");
        String appKey = PreferencesUtils.getString(context, "appKey");
        // Throws rather than returning false, so a missing token is reported loudly instead of as
        // an ordinary failure.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            throw new RuntimeException("You should call method RecPlay.setAppToken first!");
        }
        // Needs both raw config resources; see moveConfig.
        if (!moveConfig()) {
            LogUtils.e("move config failed!");
            return false;
        }

        LogUtils.i("initialize managers");
        sSdkDbManager = SdkDbManager.getInstance(context);
        if (null == sSdkDbManager) {
            LogUtils.e("init SdkDbManager failed or there is not db_jar");
            return false;
        }
        // The retention count is handed over here, so later changes through
        // setKeepAutoRecVideoCount do not reach this manager.
        sSdkDbManager.initVideoDB(context);
        sSdkDbManager.setAutoRecordNum(autoRecordNum);
        // The scan runs in the background and uses sSdkDbManager, which is why it starts only
        // after the database is ready.
        startScanSdcard();

        sRecordManager = RecordManager.getInstance(context);
        if (null == sRecordManager) {
            LogUtils.e("init RecordManager failed or there is not record_jar");
            return false;
        }
        sRecordManager.initialize();
        // Registers the listener that drives the wake lock and the Unity forwarding for every
        // recording.
        sRecordManager.registerListener(recorderListener);

        // Lifecycle callbacks, which pause and resume recording with the host's activities, are
        // installed only when the record manager reports isSdk; release uses the same check before
        // removing them.
        if (sRecordManager.isSdk()) {
            registerActivityLifecycleCallbacks(application);
        }


        sAuthorizer = Authorizer.getInstance(context);
        if (null == sAuthorizer) {
            LogUtils.e("init AuthorizerManager failed or there is not authorizer_jar");
            return false;
        }

        // The authorizer check needs network access and must not block the caller, so it runs in
        // the background and only after sAuthorizer is set.
        new Init().executeOnExecutor(Executors.newCachedThreadPool());

        // The share manager depends on both the authorizer and the database manager, so it is
        // created after both.
        sShare = IShare.getInstance(context, sAuthorizer, sSdkDbManager);
        if (null == sShare) {
            LogUtils.e("init ShareManager failed or there is not share_jar");
            return false;
        }
        sShare.initialize();
        sShare.addShareListener(shareListener);

        StatUtils.initialize(context);
        // Set before the crash reporting and the network receiver are installed; neither step can
        // change the result.
        isInitialize = true;
        LogUtils.i("LyCore initialized");

        ACRAUtil.init(application);

        // The receiver registered here is unregistered again in release.
        registerNetWortStatReceiver();

        return true;
    }

    /**
     * Each call creates a new task on a fresh cached thread pool; the task field keeps only the
     * most recent one.
     */
    private static void startScanSdcard() {
        checkVideoForDbTask = new CheckVideoForDbTask();
        checkVideoForDbTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Runs checkSdcAndUpdateDb on a worker thread so the file listing and database queries stay
     * off the caller's thread.
     */
    protected static class CheckVideoForDbTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            checkSdcAndUpdateDb();
            return null;
        }
    }

    /**
     * Concatenates without a separator; with the default base this yields the external root, the
     * default subfolder and then the package name.
     */
    public static String getVideoDir() {
        return VIDEO_FOLDER + PACKAGE_NAME;// 默认此目录为使用SDK时生成的目录
    }

    /**
     * Two passes keep the database in step with the folder: files that have no database row are
     * added, and rows whose file no longer exists are deleted.
     */
    private static void checkSdcAndUpdateDb() {
        LogUtils.d("checkSdcAndUpdateDb");
        File mVideoDir = new File(getVideoDir());
        // listFiles returns null when the folder is missing; the null check turns that into an
        // empty file list.
        File[] files = mVideoDir.listFiles();
        List<File> sdcVideoFiles = new ArrayList<File>();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().endsWith(".mp4")) {
                    sdcVideoFiles.add(files[i]);
                }
            }
        } else {
            LogUtils.w("there is no files in the video folder!");
        }

        // Database names are stored without the extension, so each file name is cut at its last
        // dot before the lookup: "clip.mp4" is checked as "clip".
        List<String> dbVideoNames = sSdkDbManager.getVideoNames();
        for (int i = 0; i < sdcVideoFiles.size(); i++) {
            File file = sdcVideoFiles.get(i);
            // With an empty database every .mp4 file is added.
            if (dbVideoNames.size() == 0) {
                // addVideoToDb finishes asynchronously after the media scanner calls back, so rows
                // may appear after this task has ended.
                addVideoToDb(file);
                LogUtils.d("test", "no data in db :addVideoToDb == " + file.getName());
            } else if (!dbVideoNames.contains(file.getName().substring(0, file.getName().lastIndexOf(".")))) {
                LogUtils.d("test", " there are some data in db :file.getName == " + file.getName());
                addVideoToDb(file);
            } else {
                LogUtils.i("All data is in the db!");
            }
        }
        // Second pass: each stored URL is checked on disk and the row is removed when its file is
        // gone.
        List<String> dbVideoUrls = sSdkDbManager.getVideoUrls();
        for (int i = 0; i < dbVideoUrls.size(); i++) {
            String path = dbVideoUrls.get(i);
            LogUtils.d("path == " + path);
            File file = new File(path);
            if (!file.exists()) {
                LogUtils.d("file.exists ==" + (!file.exists()) + ", path == " + path);
                sSdkDbManager.deleteAndUpdateDbByPath(path);
            }
        }
    }

    /**
     * Unregistering first means repeated initialize calls after release do not leave the same
     * callback registered twice.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void registerActivityLifecycleCallbacks(Application application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            application.unregisterActivityLifecycleCallbacks(sActivityCallback);
            application.registerActivityLifecycleCallbacks(sActivityCallback);
        }
    }

    /**
     * Ties recording to the host's foreground state: whenever any activity pauses, an active
     * recording is paused, and whenever one resumes, a paused recording is resumed. The plugin UI
     * is told about both events first.
     */
    @SuppressLint("NewApi")
    private static Application.ActivityLifecycleCallbacks sActivityCallback = new Application.ActivityLifecycleCallbacks() {
        HashMap<String, String> map = new HashMap<String, String>();

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Notifies the plugin UI before the recording resumes.
            RecPlay.uiOnResume(activity);
            if (Recorder.isPaused()) {
                Recorder.resumeRecording();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Notifies the plugin UI before the recording is paused.
            RecPlay.uiOnPause(activity);
            if (Recorder.isRecording()) {
                Recorder.pauseRecording();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }
    };

    /**
     * Throws when initialize has not created the authorizer. An empty user type is replaced with
     * "cp" before the user is passed on.
     */
    public static boolean sync(final User user) {
        if (null == sAuthorizer) {
            throw new RuntimeException("authorizer not initialize.");
        }
        if (TextUtils.isEmpty(user.getType())) {
            user.setType("cp");
        }
        return sAuthorizer.sync(context, user);
    }

    /**
     * Runs sync on a new thread and returns true at once, so the return value never reflects the
     * outcome; any exception on that thread goes to NullUncaughtExceptionHandler instead of ending
     * the process.
     */
    public static boolean oAuthorLogin(final String openId, final String openType, final String nick, final String avatars) {
        Thread auth_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setUncaughtExceptionHandler(new NullUncaughtExceptionHandler());
                User user = new User();
                user.setOpenId(openId);
                user.setType(openType);
                user.setNick(nick);
                user.setAvatars(avatars);
                RecPlay.sync(user);
            }
        });
        auth_thread.start();
        return true;
    }

    /**
     * Logs the thread id, the thread name and the stack trace of an uncaught exception and does
     * nothing else.
     */
    public static class NullUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            LogUtils.e("thread-" + thread.getId() + "-" + thread.getName() + ", " + LogUtils.getStackTraceString(ex));
        }
    }

    /**
     * Looks up the static UnitySendMessage(String, String, String) by reflection. If the Unity
     * player class is absent, the error is logged, the flag stays as given and toUnityMethod keeps
     * its old value.
     */
    private static void setUnityRecordingDelegate(boolean isUnity3D) {
        isUnityDelegate = isUnity3D;
        Class<?> c;
        try {
            c = Class.forName("com.unity3d.player.UnityPlayer");
            Class<?>[] params = {String.class, String.class, String.class};
            toUnityMethod = c.getDeclaredMethod("UnitySendMessage", params);
        } catch (Exception e) {
            LogUtils.e("load UnitySendMessage fail " + e.getMessage());
        }
    }

    /**
     * Does nothing unless the Unity delegate flag is on. A null message becomes an empty string,
     * and the method is invoked statically with a null receiver.
     */
    private static void sendMsgToUnity3D(String methodName, String msg) {
        if (!isUnityDelegate) {
            LogUtils.v(" isUnityDelegate = false");
            return;
        }
        if (null == msg) {
            msg = "";
        }

        if (toUnityMethod == null) {
            LogUtils.e("Cannot send message to Unity3D. Method is null");
        } else {
            try {
                toUnityMethod.invoke(null, unity3dObj, methodName, msg);
            } catch (Exception e) {
                LogUtils.e("Can't invoke UnitySendMessage method. Error = " + e.getLocalizedMessage());
            }
        }
    }

    // 存储渠道信息 channelId、channelKey
    public static void setChannel(Context context, String channelid, String channelkey) {
        // checkAboutChannel writes its defaults only when channelId is empty, so a value stored
        // here before initialize is kept.
        PreferencesUtils.putString(context, "channelId", channelid);
        PreferencesUtils.putString(context, "channelKey", channelkey);
    }

    // 存储 appId、appKey
    public static void setAppToken(Context context, String appID, String appKey) {
        // initialize throws if these two values are empty; when the manifest carries both keys,
        // parseApplicationMetadata overwrites these values during initialize.
        PreferencesUtils.putString(context, "appId", appID);
        PreferencesUtils.putString(context, "appKey", appKey);
    }

    // 存储渠道信息 channelId、channelKey
    public static void setChannel(Activity context, String channelid, String channelkey) {
        // Same preference keys as the Context overload.
        PreferencesUtils.putString(context, "channelId", channelid);
        PreferencesUtils.putString(context, "channelKey", channelkey);
    }

    // 存储 appId、appKey
    public static void setAppToken(Activity context, String appID, String appKey) {
        // Same preference keys as the Context overload.
        PreferencesUtils.putString(context, "appId", appID);
        PreferencesUtils.putString(context, "appKey", appKey);
    }

    /**
     * Uses the activity's Application so the lifecycle callbacks can be removed.
     */
    public static void release(Activity context) {
        release(context.getApplication());
    }

    /**
     * Tears down in a fixed order: wake lock and network receiver first, then the lifecycle
     * callback while sRecordManager still exists for the isSdk check, then each manager is
     * released and nulled. Does nothing unless initialize has succeeded.
     */
    @SuppressLint("NewApi")
    public static void release(Application context) {
        LogUtils.i("LYCore.release()");
        if (!isInitialize) {
            return;
        }

        releaseWakeMode();
        unregisterReceiver();

        // Removes the callback only under the same isSdk condition that registered it, and before
        // sRecordManager is cleared below.
        if (null != sActivityCallback && null != sRecordManager && sRecordManager.isSdk()) {
            context.unregisterActivityLifecycleCallbacks(sActivityCallback);
        }

        if (null != sRecordManager) {
            sRecordManager.release();
            // Once a manager field is null, the facade methods only log "not initialized" and
            // return their default values.
            sRecordManager = null;
        }
        if (null != sShare) {
            sShare.release();
            sShare = null;
        }
        if (null != sSdkDbManager) {
            sSdkDbManager.release();
            sSdkDbManager = null;
        }
        if (null != sAuthorizer) {
            sAuthorizer.release();
            sAuthorizer = null;
        }

        // context, VIDEO_FOLDER and the cached plugin UI are kept, so a later initialize reuses
        // the cached UI.
        isInitialize = false;
        isUnityDelegate = false;
        toUnityMethod = null;
    }

    /**
     * Thin wrappers over the share and database managers. When the needed manager is null they log
     * and return null or -1, or do nothing, instead of throwing.
     */
    public static class Sharer {

        /**
         * Implemented by shareListener, which forwards each event to Unity; hosts can add their
         * own listeners through registerListener.
         */
        public static interface SharerListener {
            void onUploadProgress(String videoId, float progress);

            void onUploadCompleted(String videoId);

            void onUploadFailed(String videoId, int errorCode, String errorMessage);

            void onUploadPaused(String videoId);

            void onUploadPreparing(String videoId);
            void onUploadPrepared(String videoId, String shareUrl);
            void onUploadStarted(String videoId);
        }

        /**
         * Listeners can only be added after initialize has created the share manager; earlier
         * calls are only logged.
         */
        public static void registerListener(SharerListener listener) {
            if (null != sShare) {
                sShare.addShareListener(listener);
            } else {
                LogUtils.i("ShareManager not initialized.");
            }
        }

        public static void unRegisterListener(SharerListener listener) {
            if (null != sShare) {
                sShare.removeShareListener(listener);
            } else {
                LogUtils.i("ShareManager not initialized.");
            }
        }

        /**
         * Stores the flag under "notwificanupload". It is dropped silently when context is still
         * null, that is, before initialize.
         */
        public static void setNotWifiAllowShare(boolean allow) {
            LogUtils.i("setNotWifiAllowShare  start allow = " + allow);
            if (context != null)
                PreferencesUtils.putBoolean(context, "notwificanupload", allow);
        }

        /**
         * Ignored without any log while the share manager is null.
         */
        public static void setDefaultVideoTitle(String title) {
            if (null != sShare) {
                sShare.setDefaultTitle(title);
            }
        }

        /**
         * Ignored without any log while the share manager is null.
         */
        public static void setDefaultVideoDesc(String desc) {
            if (null != sShare) {
                sShare.setDefaultDesc(desc);
            }
        }

        /**
         * Ignored without any log while the share manager is null.
         */
        public static void setDefaulShareContent(String content) {
            if (null != sShare) {
                sShare.setShareContent(content);
            }
        }

        /**
         * Uses "0" as the cid; returns the id from the share manager, or null before initialize.
         */
        public static String publishVideo(final String videoPath, String videoTitle, String videoDesc) {
            String videoId = null;
            if (null != sShare) {
                videoId = sShare.publishVideo(videoPath, videoTitle, videoDesc, "0");
            } else {
                LogUtils.i("ShareManager not initialized.");
            }
            return videoId;
        }

        public static String publishVideo(final String videoPath, String videoTitle, String videoDesc, String cid) {
            String videoId = null;
            if (null != sShare) {
                videoId = sShare.publishVideo(videoPath, videoTitle, videoDesc, cid);
            } else {
                LogUtils.i("ShareManager not initialized.");
            }
            return videoId;
        }

        public static void pausePublishVideo(String videoId) {
            if (null != sShare) {
                sShare.pausePublishVideo(videoId);
            } else {
                LogUtils.i("ShareManager not initialized.");
            }
        }

        public static void resumePublishVideo(String videoid) {
            if (null != sShare) {
                sShare.resumePublishVideo(videoid);
            } else {
                LogUtils.i("ShareManager not initialized.");
            }
        }

        /**
         * Reads from the local database only; returns null before initialize or for an unknown id.
         */
        public static Video getVideoInfo(String videoId) {
            Video video = null;
            if (null != sSdkDbManager) {
                video = sSdkDbManager.getVideoInfo(videoId);
            } else {
                LogUtils.i("DbManager not initialized.");
            }
            return video;
        }

        /**
         * Looks the video up by file path and returns its id, or null when no row matches or the
         * database is not ready.
         */
        public static String getVideoId(String path) {
            String videoid = null;
            if (null != sSdkDbManager) {
                Video video = sSdkDbManager.getVideoInfoWithPath(path);
                if (null != video) {
                    videoid = video.getVideoId();
                }
            } else {
                LogUtils.i("DbManager not initialized.");
            }
            return videoid;
        }

        /**
         * Returns the stored share type, or -1 when the id is unknown or the database manager is
         * null.
         */
        public static int getVideoStatus(String videoId) {
            if (null != sSdkDbManager) {
                Video video = sSdkDbManager.getVideoInfo(videoId);
                if (null != video) {
                    return video.getShareType();
                }
            } else {
                LogUtils.i("DbManager not initialized.");
            }
            return -1;
        }

        /**
         * Returns null rather than an empty list before initialize.
         */
        public static List<Video> getVideoList() {
            List<Video> list = null;
            if (null != sSdkDbManager) {
                list = sSdkDbManager.getVideoFromDb();
            } else {
                LogUtils.i("DbManager not initialized.");
            }
            return list;
        }

        /**
         * Returns null before initialize or when the manager finds no video.
         */
        public static Video getLastVideo() {
            Video vp = null;
            if (null != sSdkDbManager) {
                vp = sSdkDbManager.getLastVideo();
            } else {
                LogUtils.i("DbManager not initialized.");
            }
            return vp;
        }
    }

    /**
     * Thin wrappers over the record manager. Before initialize or after release they log and
     * return false, -1, 0 or null instead of throwing.
     */
    public static class Recorder {

        /**
         * Implemented by recorderListener in this class; host listeners are added through
         * registerListener.
         */
        public static interface RecorderListener {
            void onRecordingStopped();

            void onRecordingStarted();

            void onRecordingFailed(int errCode, String msg);

            void onRecordingWarning(int warningCorde, String msg);
        }

        public static void registerListener(RecorderListener listener) {
            if (null != sRecordManager) {
                sRecordManager.registerListener(listener);
            } else {
                LogUtils.i("RecordManager not initialized.");
            }
        }

        public static void unRegisterListener(RecorderListener listener) {
            if (null != sRecordManager) {
                sRecordManager.unRegisterListener(listener);
            } else {
                LogUtils.i("RecordManager not initialized.");
            }
        }

        /**
         * Builds the output path as getVideoDir(), a separator, the app label when context is set,
         * a twelve-digit yyMMddHHmmss stamp and ".mp4"; for a label "Demo" the file name is "Demo"
         * followed by those twelve digits and ".mp4".
         */
        public static boolean startRecording() {
            boolean isOk = false;
            if (null != sRecordManager) {
                String videoFileName = FileUtils.getTimeFileName(System.currentTimeMillis(), "yyMMddHHmmss") + ".mp4";
                if (context != null) {
                    videoFileName = context.getApplicationInfo().loadLabel(context.getPackageManager()) + videoFileName;
                }
                String finalVideoPath = getVideoDir() + File.separator + videoFileName;
                isOk = sRecordManager.startRecording(finalVideoPath);
            } else {
                LogUtils.i("RecordManager not initialized.");
            }
            return isOk;
        }

        /**
         * Returns -1 when the record manager is null, otherwise whatever type it reports.
         */
        public static int getType() {
            int type = -1;
            if (null != sRecordManager) {
                type = sRecordManager.getType();
            } else {
                LogUtils.i("RecordManager not initialized.");
            }
            return type;
        }

        /**
         * Returns 0 both before initialize and when nothing is being recorded, so 0 does not tell
         * these cases apart.
         */
        public static long getRecTime() {
            long recTime = 0;
            if (null == sRecordManager || sRecordManager.isRecording() == false) {
                LogUtils.i("RecordManager not initialized or mobile is not recording!");
            } else {
                recTime = sRecordManager.getRecordTime();
                LogUtils.d("test", "getRecTime recordTime ==== " + recTime);
            }

            return recTime;
        }

        /**
         * 录制视频写入到指定路径
         */
        public static boolean startRecording(String outputVideoPath) {
            // The path is passed to the record manager as given; unlike the no-argument overload
            // it does not use getVideoDir.
            boolean isOk = false;
            if (null != sRecordManager) {
                isOk = sRecordManager.startRecording(outputVideoPath);
            } else {
                LogUtils.i("RecordManager not initialized.");
            }
            return isOk;
        }

        /**
         * 开始直播
         */
        public static boolean startLive(int vid) {
            // Returns false before initialize; otherwise the record manager's result for the given
            // id.
            boolean isOk = false;
            if (null != sRecordManager) {
                isOk = sRecordManager.startLiveRecording(vid);
            } else {
                LogUtils.i("RecordManager not initialized.");
            }
            return isOk;
        }

        /**
         * Also called by the lifecycle callback whenever an activity pauses during a recording.
         */
        public static boolean pauseRecording() {
            boolean isOk = false;
            if (null != sRecordManager) {
                isOk = sRecordManager.pauseRecording();
            } else {
                LogUtils.i("RecordManager not initialized.");
            }
            return isOk;
        }

        /**
         * Also called by the lifecycle callback whenever an activity resumes while paused.
         */
        public static boolean resumeRecording() {
            boolean isOk = false;
            if (null != sRecordManager) {
                isOk = sRecordManager.resumeRecording();
            } else {
                LogUtils.i("RecordManager not initialized.");
            }
            return isOk;
        }


        /**
         * Returns false when the record manager is null.
         */
        public static boolean stopRecording() {
            boolean isOk = false;
            if (null != sRecordManager) {
                isOk = sRecordManager.stopRecording();
            } else {
                LogUtils.i("RecordManager not initialized.");
            }
            return isOk;
        }

        /**
         * Returns false without logging before initialize; the lifecycle callback uses this on
         * every pause.
         */
        public static boolean isRecording() {
            boolean isRecording = false;
            if (null != sRecordManager) {
                isRecording = sRecordManager.isRecording();
            }
            return isRecording;
        }

        /**
         * Returns false without logging before initialize; the lifecycle callback uses this on
         * every resume.
         */
        public static boolean isPaused() {
            boolean isPause = false;
            if (null != sRecordManager) {
                isPause = sRecordManager.isPaused();
            }
            return isPause;
        }

        /**
         * Written through ConfigUtils; onRecordingStarted reads "videoQuality" back and counts a
         * stat event when it equals "uhd".
         */
        public static void setVideoQuality(String videoQuality) {
            if (context == null) {
                LogUtils.e("setVideoQuality context is null.");
                return;
            }
            ConfigUtils configutils = new ConfigUtils(context);
            configutils.setVideoQuality(videoQuality);
        }

        /**
         * Returns early with a log while context is null, that is, before initialize.
         */
        public static void setAudioEnable(boolean isTurnOn) {
            if (context == null) {
                LogUtils.e("setAudioEnable context is null.");
                return;
            }
            ConfigUtils configutils = new ConfigUtils(context);
            configutils.setAudioEnable(isTurnOn);
        }

        /**
         * 是否支持录屏
         */
        public static int isSupported() {
            if (!AndroidUtils.hasSdcard()) {
                LogUtils.e("NOT_MOUNTED_SDCARD");
                return -4;
            } else if (!AndroidUtils.isSysVersionSupported()) {
                LogUtils.e("VERSION_TOO_LOW");
                return -3;
            } else if (false == isInitialize) {
                LogUtils.e("RECPLAY_NOT_INIT");
                return -100;
            }
            if (null != sRecordManager) {
                return sRecordManager.isSupported();
            } else {
                LogUtils.e("sRecordManager is null.");
            }
            return -6;
        }

        /**
         * Returns false when the record manager is null.
         */
        public static boolean isHDSupported() {
            if (null != sRecordManager) {
                return sRecordManager.isHDSupported();
            } else {
                LogUtils.i("NOT_SUPPORT_UHD");
                return false;
            }
        }

        /**
         * Reads the last video from the database, not from the folder, so a recording that was
         * never stored is not returned.
         */
        public static String getLastRecordingFile() {
            String path = null;
            if (null != sSdkDbManager) {
                Video video = sSdkDbManager.getLastVideo();
                if (null != video) {
                    path = video.getVideoUrl();
                }
            } else {
                LogUtils.e("NOT_INIT_SDKDBMANAGER");
            }
            return path;
        }

        /**
         * Delegates directly to AndroidUtils and needs no initialization.
         */
        public static Bitmap loadThumbnailFromFilePath(String path) {
            return AndroidUtils.createVideoThumbnail(path);
        }

        /**
         * A stored icon is preferred, and a thumbnail is generated only when none is stored.
         */
        private static String loadThumbnailFromFilePathFromUnity(String path) {
            // Returns null for an empty path or a file that does not exist; a stored icon URL is
            // used first and only an empty one triggers thumbnail creation.
            String iconUrl = null;
            if (!TextUtils.isEmpty(path)) {
                File mp4 = new File(path);
                if (mp4.exists()) {
                    Video video = sSdkDbManager.getVideoInfoWithPath(path);
                    if (video != null) {
                        iconUrl = video.getVideoIconUrl();
                    } else {
                        LogUtils.w("the file of video in db is null");
                    }
                    if (TextUtils.isEmpty(iconUrl)) {
                        iconUrl = AndroidUtils.createVideoThumbnail(path, false);
                    }
                    LogUtils.d("iconPath == " + iconUrl);
                } else {
                    LogUtils.w("the file of video does not exist!");
                }
            } else {
                LogUtils.w("filePath is null!");
            }
            return iconUrl;
        }

        /**
         * Logs and does nothing before initialize.
         */
        public static void setMetadata(String key, Object value) {
            if (null != sRecordManager) {
                sRecordManager.setMetadata(key, value);
            } else {
                LogUtils.i("RecordManager not initialized.");
            }
        }

        /**
         * Only a non-empty map is forwarded; a null or empty map and a missing record manager both
         * end at the same log line.
         */
        public static void setMetadata(HashMap<String, Object> metadata) {
            if (null != sRecordManager) {
                if (metadata != null && metadata.size() > 0) {
                    sRecordManager.setMetadata(metadata);
                    return;
                }
            }
            LogUtils.i("RecordManager not initialized.");
        }

        /**
         * Gson parses the JSON object into a raw HashMap, so nested objects become maps and JSON
         * numbers become Double values before they are forwarded.
         */
        private static void setMetadatasByUnity(String jsondata) {
            LogUtils.d("setMetadatasByUnity json = " + jsondata);
            if (!TextUtils.isEmpty(jsondata)) {
                Gson gson = new Gson();
                HashMap map = gson.fromJson(jsondata, HashMap.class);
                LogUtils.d("setMetadatasByUnity map size = " + map.size());
                setMetadata(map);
            }
        }
    }

    /**
     * Keeps the wake lock in step with recording: acquired on start, released on stop and on
     * failure, untouched by warnings. Each event is also forwarded to Unity.
     */
    private static Recorder.RecorderListener recorderListener = new Recorder.RecorderListener() {
        @Override
        public void onRecordingStopped() {
            sendMsgToUnity3D("onRecordingStopped", null);
            releaseWakeMode();

            // Counted only when a recording stops, not when it fails.
            StatUtils.onEvent(context, "youshixiu_record_num", "record_num");
        }

        @Override
        public void onRecordingStarted() {
            sendMsgToUnity3D("onRecordingStarted", null);
            startWakeLock(context);

            // Reads back the quality stored by setVideoQuality so UHD recordings can be counted
            // separately.
            ConfigUtils configutils = new ConfigUtils(context);
            String quality = configutils.getValueFromKeyWithRecord("videoQuality");

            if ("uhd".equals(quality)) {
                StatUtils.onEvent(context, "youshixiu_UHD_record", "UHD_record");
            }
        }

        @Override
        public void onRecordingFailed(int error, String msg) {
            // The error code and message are packed into the JSON that Unity receives.
            sendMsgToUnity3D("onRecordingFailed", new UnityMsgJsonBuiler().build().setErrCode(error).setErrMsg(msg).create());
            releaseWakeMode();
        }

        @Override
        public void onRecordingWarning(int warning, String msg) {
            sendMsgToUnity3D("onRecordingWarning", new UnityMsgJsonBuiler().build().setErrCode(warning).setErrMsg(msg).create());
        }
    };

    /**
     * Forwards every share event to Unity with the video id and any progress, URL or error fields;
     * failures and completions are also recorded as stat events.
     */
    private static Sharer.SharerListener shareListener = new Sharer.SharerListener() {
        @Override
        public void onUploadProgress(String videoId, float progress) {
            sendMsgToUnity3D("onUploadProgress", new UnityMsgJsonBuiler().build().setVideoId(videoId).setProgress(progress).create());
        }

        @Override
        public void onUploadPreparing(String videoId) {
            sendMsgToUnity3D("onUploadPreparing", new UnityMsgJsonBuiler().build().setVideoId(videoId).create());
        }

        @Override
        public void onUploadPrepared(String videoId, String shareUrl) {
            sendMsgToUnity3D("onUploadPrepared", new UnityMsgJsonBuiler().build().setVideoId(videoId).setShareUrl(shareUrl).create());
        }

        @Override
        public void onUploadFailed(String videoId, int errorCode, String errorMessage) {
            sendMsgToUnity3D("onUploadFailed", new UnityMsgJsonBuiler().build().setVideoId(videoId).setErrCode(errorCode).setErrMsg(errorMessage).create());
            // The error message is used as the stat label, so each distinct message is counted
            // separately.
            StatUtils.onEvent(context, "youshixiu_upload_failed", errorMessage);
        }

        @Override
        public void onUploadCompleted(String videoId) {
            sendMsgToUnity3D("onUploadCompleted", new UnityMsgJsonBuiler().build().setVideoId(videoId).create());
            StatUtils.onEvent(context, "youshixiu_upload_file", "upload_success");
        }

        @Override
        public void onUploadPaused(String videoId) {
            sendMsgToUnity3D("onUploadPaused", new UnityMsgJsonBuiler().build().setVideoId(videoId).create());
        }

        @Override
        public void onUploadStarted(String videoId) {
            sendMsgToUnity3D("onUploadStarted", new UnityMsgJsonBuiler().build().setVideoId(videoId).create());
        }
    };

    /**
     * Any existing lock is released and discarded, and a new one is acquired.
     */
    private static void startWakeLock(Context context) {
        // Any existing lock is dropped so only one lock is held.
        if (sWakeLock != null) {
            if (sWakeLock.isHeld()) {
                sWakeLock.release();
            }
            sWakeLock = null;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // A SCREEN_DIM_WAKE_LOCK keeps the screen on but allows it to dim while recording.
        sWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, RecPlay.class.getName());
        // Without reference counting a single release frees the lock, however often it was
        // acquired.
        sWakeLock.setReferenceCounted(false);
        LogUtils.i("Start Recording startWakeLock");
        sWakeLock.acquire();
    }

    /**
     * Does nothing when no lock exists; the field is cleared even when the lock was no longer
     * held.
     */
    private static void releaseWakeMode() {
        if (sWakeLock != null) {
            if (sWakeLock.isHeld()) {
                LogUtils.i("Stop Recording releaseWakeMode");
                sWakeLock.release();
            }
            sWakeLock = null;
        }
    }

    /**
     * Reads RECPLAY_APPID and RECPLAY_APPKEY from the manifest's application metadata. Values are
     * stored only when both are non-empty, so one key alone changes nothing. Non-string values
     * such as numbers are turned into text with toString.
     */
    private static void parseApplicationMetadata(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle mMetaData = appInfo.metaData;
            if (mMetaData != null) {
                String appid = null;
                String appkey = null;
                if (mMetaData.containsKey("RECPLAY_APPID")) {
                    Object value = mMetaData.get("RECPLAY_APPID");
                    appid = (value == null ? "" : value.toString());
                }
                if (mMetaData.containsKey("RECPLAY_APPKEY")) {
                    Object value = mMetaData.get("RECPLAY_APPKEY");
                    appkey = (value == null ? "" : value.toString());
                }

                // Overwrites whatever setAppToken stored earlier.
                if (!TextUtils.isEmpty(appid) && !TextUtils.isEmpty(appkey)) {
                    PreferencesUtils.putString(context, "appId", appid);
                    PreferencesUtils.putString(context, "appKey", appkey);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Lookup failures are logged; initialize then depends on values stored earlier.
            LogUtils.e("Find appid and appkey in AndroidManifest.xml failed.");
        } catch (Exception e) {
            LogUtils.e(LogUtils.getStackTraceString(e));
        }
    }

    /**
     * Runs the authorizer check in the background and only when a network connection is reported;
     * errors are logged, and initialize has already returned by then.
     */
    private static class Init extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (AndroidUtils.isConnect(context)) {
                try {
                    sAuthorizer.initAuthorizer();
                } catch (RecException e) {
                    LogUtils.e("check authorizer failed." + e.getMessage());
                }
            } else {
                LogUtils.e("No active network, cannot check authorizer.");
            }
            return null;
        }
    }

    /**
     * May be null before initialize or after release.
     */
    public static Authorizer getAuthorizer() {
        return sAuthorizer;
    }

    /**
     * May be null before initialize or after release.
     */
    public static IShare getIShare() {
        return sShare;
    }

    /**
     * May be null before initialize or after release.
     */
    public static SdkDbManager getSdkDbManager() {
        return sSdkDbManager;
    }

    /**
     * 检查渠道信息，如果没有设置使用默认值
     */
    private static void checkAboutChannel(Context context) {
        // Only an empty channel id triggers the defaults, and then the channel key is overwritten
        // as well.
        String channelid = PreferencesUtils.getString(context, "channelId");
        if (TextUtils.isEmpty(channelid)) {
            PreferencesUtils.putString(context, "channelId", "2147483647");
            PreferencesUtils.putString(context, "channelKey", "YOUR_CHANNEL_KEY");
        }
    }

    /**
     * 设置自动录制视频保存个数
     *
     * @param num 要保存的录制个数
     */
    public static void setKeepAutoRecVideoCount(int num) {
        // Only stores the value; initialize passes it to the database manager, and updateDB reads
        // the count back from that manager.
        autoRecordNum = num;
    }

    /**
     * Asks the media scanner to index the file and builds the row from MediaStore once the scan
     * completes. The callback runs on the scanner's thread, after this method has returned.
     */
    private static void addVideoToDb(final File file) {
        if (context == null) {
            LogUtils.e("addVideoToDb context is null.");
            return;
        }
        // Passing null MIME types lets the scanner infer the type from the file.
        MediaScannerConnection.scanFile(context,
                new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // A limit of 1 with newest-first order gives the newest MediaStore row
                        // whose path starts with this file's path.
                        Video video = getVideo(context, file.getAbsolutePath(), 1);
                        if (video == null) {
                            return;
                        }
                        String fileMd5 = MD5Utils.getFileMd5(file);
                        // Replaces the id set in handlerCursor with MD5Utils.getFileMd5 applied to
                        // the File.
                        video.setVideoId(fileMd5);
                        LogUtils.d("test", fileMd5);
                        sSdkDbManager.addVideoFormSDCard(video);
                    }
                });
    }

    /**
     * Returns null for an empty path, a missing file, no matching rows or a query error. With
     * several rows the loop keeps the last one, which under newest-first order is the oldest row
     * within the limit.
     */
    protected static Video getVideo(Context context, String filePath, int number) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            LogUtils.i("File(" + filePath + ") is not found");
            return null;
        }
        Video video = null;

        Cursor c = null;
        try {
            ContentResolver cr = context.getContentResolver();
            String[] sProjection = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.TITLE,
                    MediaStore.Images.Media.MINI_THUMB_MAGIC,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATE_ADDED};
            // The row limit is appended to the sort clause, so "number" caps how many rows come
            // back.
            String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC "
                    + " limit " + number;
            // Matches paths that start with filePath and have either of the two MIME types.
            String selection = MediaStore.Video.Media.DATA + " like ? and (" + MediaStore.Video.Media.MIME_TYPE + "=?  or "
                    + MediaStore.Video.Media.MIME_TYPE + "=?)";

            c = MediaStore.Images.Media.query(cr,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, sProjection,
                    selection, new String[]{filePath + "%", MINI_TYPE, MIME_TYPE}, sortOrder);
            // The cursor is closed in the finally block below on every path, including exceptions.
            if (null != c) {
                while (c.moveToNext()) {
                    video = handlerCursor(c, cr);
                }
            }
        } catch (Exception e) {
            LogUtils.e("getVideolist operation is ERROR" + LogUtils.getStackTraceString(e));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        LogUtils.d("test", "video == " + video);
        return video;
    }

    /**
     * Maps one cursor row to a Video; the cursor must contain the columns that getVideo's
     * projection requests.
     */
    private static Video handlerCursor(Cursor c, ContentResolver cr) {
        Video videop = new Video();
        long date = c.getLong(c
                .getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
        // DATE_ADDED is in seconds while the Video stores milliseconds: 1000 seconds becomes
        // 1,000,000 ms.
        videop.setVideoCreateTime(date * 1000L);
        long duration = c.getLong(c
                .getColumnIndex(MediaStore.Video.Media.DURATION));
        videop.setVideoDuration(duration);
        String videoUrl = c.getString(c
                .getColumnIndex(MediaStore.Video.Media.DATA));
        videop.setVideoId(MD5Utils.getFileMd5(videoUrl));
        String videoIcon = AndroidUtils.getVideoThumbnail(videoUrl);
        videop.setVideoIconUrl(videoIcon);
        videop.setVideoUrl(videoUrl);
        String videoName = c.getString(c
                .getColumnIndex(MediaStore.Video.Media.TITLE));
        videop.setVideoName(videoName);
        long size = c.getLong(c
                .getColumnIndex(MediaStore.Video.Media.SIZE));
        videop.setVideoSize(size);
        return videop;
    }

    /**
     * Builds a Video from the file on disk, writes it to the database and then trims auto records
     * beyond the retention count. Example: 7 auto records with a count of 5 give num = 2, so the
     * two earliest rows are removed along with their .mp4 and .jpg files.
     */
    protected static void updateDB(String path) {
        LogUtils.d("test", "path == " + path);
        Video video = new Video();
        File file = new File(path);

        String videoUrl = path;
        String fileMd5 = MD5Utils.getFileMd5(file);
        video.setVideoId(fileMd5);
        // Uses the file's last-modified time, whereas rows from the media scanner use DATE_ADDED.
        long time = file.lastModified();
        video.setVideoCreateTime(time);
        long mediaDurationTime = AndroidUtils.getMediaDurationTime(videoUrl);
        video.setVideoDuration(mediaDurationTime);
        String thumbnail = AndroidUtils.getVideoThumbnail(videoUrl);
        video.setVideoIconUrl(thumbnail);
        video.setVideoUrl(videoUrl);
        // Stored without the extension, the same form that checkSdcAndUpdateDb compares file names
        // against.
        video.setVideoName(file.getName().substring(0, file.getName().lastIndexOf(".")));
        video.setVideoSize(file.length());
        LogUtils.d("icon == " + video.toString());
        sSdkDbManager.updateDbWithRecorded(video);
        int dataWithAutoRecord = 0;
        // This local shadows the static field; the limit used here comes from the database
        // manager.
        int autoRecordNum = 0;
        dataWithAutoRecord = sSdkDbManager.getNumWithAutoRecord();
        autoRecordNum = sSdkDbManager.getAutoRecordNum();// 获取数据的设置保存的录制的个数
        LogUtils.d("autoRecordNum = " + autoRecordNum + ", dataWithAutoRecord = " + dataWithAutoRecord);
        if (dataWithAutoRecord > autoRecordNum) {
            int num = dataWithAutoRecord - autoRecordNum;
            List<String> paths = sSdkDbManager.deleteDataWithEarliest(num);
            for (int i = 0; i < num; i++) {
                String mp4Path = paths.get(i);
                if (!TextUtils.isEmpty(mp4Path)) {
                    File mp4 = new File(mp4Path);
                    LogUtils.d("test", "mp4.name == " + mp4.getName());
                    boolean exists = mp4.exists();

                    if (exists) {
                        LogUtils.d("test", "mp4.exist = " + exists);
                        mp4.delete();
                    } else {
                        LogUtils.e("test", "mp4 delete error");
                    }
                    // String.replace changes every ".mp4" in the path, so "/v/a.mp4" gives the
                    // thumbnail "/v/a.jpg".
                    String iconPath = mp4Path.replace(".mp4", ".jpg");
                    File icon = new File(iconPath);
                    LogUtils.d("test", "icon.name == " + icon.getName());
                    boolean iconExists = icon.exists();
                    if (iconExists) {
                        LogUtils.d("test", "icon.exist = " + iconExists);
                        icon.delete();
                    } else {
                        LogUtils.e("test", "icon delete error");
                    }
                }
            }
        }

    }

    /**
     * 复制 raw 中的配置文件
     */
    private static boolean moveConfig() {
        // Both raw resources are required; getIdentifier returns 0 when a resource is absent, and
        // either absence makes initialize fail.
        if (context == null) {
            LogUtils.e("moveConfig context is null.");
            return false;
        }
        Resources rs = context.getResources();
        int pluginId = rs.getIdentifier("plugin_config", "raw", context.getPackageName());
        if (pluginId > 0) {
            FileUtils.moveRawFile(context, "plugin_config.properties", pluginId);
        } else {
            LogUtils.w("get Id of plugin_config.properties failed!, context.getPackageName()" + context.getPackageName());
            return false;
        }
        int recorderId = rs.getIdentifier("recorder_config", "raw", context.getPackageName());
        if (recorderId > 0) {
            FileUtils.moveRawFile(context, "recorder_config.properties", recorderId);
        } else {
            LogUtils.w("get Id of recorder_config.properties failed!");
            return false;
        }
        return true;
    }

    /**
     * Does nothing before initialize. Otherwise posts to the main thread, reads the class name
     * under "recplay_toolbar" in the plugin config and constructs it with an LYContext around the
     * activity; the instance is not stored.
     */
    public static void showToolBar(final Activity activity) {
        if (!isInitialize) {
            LogUtils.w("recplay init failed! so hide tool bar!");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Lets the toolbar work even when context was never set.
                if (context == null) {
                    context = activity.getApplicationContext();
                }
                LogUtils.w("recplay showToolBar");
                ConfigUtils configutils = new ConfigUtils(context);
                String mClass = configutils.getValueWithKeyFromPlugin("recplay_toolbar");
                // An empty name is only logged; the class load that follows then fails inside the
                // try block and that failure is logged as well.
                if (TextUtils.isEmpty(mClass)) {
                    LogUtils.e("the value of recplay_toolbar in plugin_config is null");
                }
                try {
                    LYContext lyContext = new LYContext(activity);
                    Class<?> localClass = lyContext.getClassLoader().loadClass(mClass);
                    Constructor<?> localConstructor = localClass.getDeclaredConstructor(Context.class);
                    localConstructor.newInstance(lyContext);
                } catch (ClassNotFoundException e) {
                    LogUtils.w(LogUtils.getStackTraceString(e));
                } catch (NoSuchMethodException e) {
                    LogUtils.w(LogUtils.getStackTraceString(e));
                } catch (IllegalArgumentException e) {
                    LogUtils.w(LogUtils.getStackTraceString(e));
                } catch (IllegalAccessException e) {
                    LogUtils.w(LogUtils.getStackTraceString(e));
                } catch (InvocationTargetException e) {
                    LogUtils.w(LogUtils.getStackTraceString(e));
                } catch (InstantiationException e) {
                    LogUtils.w(LogUtils.getStackTraceString(e));
                } catch (Exception e) {
                    LogUtils.w(LogUtils.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * Creates the UI object named under "recplay_ui" once and caches it with its class; on any
     * failure the fields stay unchanged and the next call tries again.
     */
    private static void getUI(Context context) {
        ConfigUtils configutils = new ConfigUtils(context);
        String mClass = configutils.getValueWithKeyFromPlugin("recplay_ui");
        if (TextUtils.isEmpty(mClass)) {
            LogUtils.e("the value of recplay_ui in plugin_config is null");
        } else {
            LYContext lyContext = new LYContext(context);
            try {
                uiClass = lyContext.getClassLoader().loadClass(mClass);
                Constructor<?> localConstructor = uiClass.getDeclaredConstructor(Context.class);
                recplayUI = localConstructor.newInstance(lyContext);
            } catch (ClassNotFoundException e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            } catch (NoSuchMethodException e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            } catch (InstantiationException e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            } catch (IllegalAccessException e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            } catch (IllegalArgumentException e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            } catch (InvocationTargetException e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            } catch (Exception e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            }
        }
    }

    /**
     * Creates the plugin UI on first use and calls its public no-argument onResume. If creation
     * fails, the method returns quietly and tries again next time.
     */
    public static void uiOnResume(Activity context) {
        if (!isInitialize) {
            LogUtils.w("recplay init failed! show UI failed!");
            return;
        }
        if (null == uiClass || null == recplayUI) {
            getUI(context);
        }

        if (null == uiClass || null == recplayUI) {
            return;
        }
        try {
            Method localMethod = uiClass.getMethod("onResume");
            if (localMethod != null) {
                localMethod.invoke(recplayUI);
            }
        } catch (NoSuchMethodException e) {
            LogUtils.w(LogUtils.getStackTraceString(e));
        } catch (IllegalAccessException e) {
            LogUtils.w(LogUtils.getStackTraceString(e));
        } catch (IllegalArgumentException e) {
            LogUtils.w(LogUtils.getStackTraceString(e));
        } catch (InvocationTargetException e) {
            LogUtils.w(LogUtils.getStackTraceString(e));
        } catch (Exception e) {
            LogUtils.w(LogUtils.getStackTraceString(e));
        }
    }

    /**
     * Mirrors uiOnResume but calls onPause; the lifecycle callback invokes it before pausing a
     * recording.
     */
    public static void uiOnPause(Activity context) {
        if (!isInitialize) {
            LogUtils.w("recplay init failed! show UI failed!");
            return;
        }
        if (null == uiClass || null == recplayUI) {
            getUI(context);
        }

        if (null == uiClass || null == recplayUI) {
            return;
        }
        try {
            Method localMethod = uiClass.getMethod("onPause");
            if (localMethod != null) {
                localMethod.invoke(recplayUI);
            }
        } catch (NoSuchMethodException e) {
            LogUtils.w(LogUtils.getStackTraceString(e));
        } catch (IllegalAccessException e) {
            LogUtils.w(LogUtils.getStackTraceString(e));
        } catch (IllegalArgumentException e) {
            LogUtils.w(LogUtils.getStackTraceString(e));
        } catch (InvocationTargetException e) {
            LogUtils.w(LogUtils.getStackTraceString(e));
        } catch (Exception e) {
            LogUtils.w(LogUtils.getStackTraceString(e));
        }
    }

    /**
     * Builds a new UI instance on every call instead of reusing the cached one, then invokes its
     * showUI(int) with the given type.
     */
    public static void showUI(Activity activity, int showType) {
        if (!isInitialize || context == null) {
            LogUtils.w("recplay init failed! show UI failed!");
            return;
        }
        ConfigUtils configutils = new ConfigUtils(context);
        String mClass = configutils.getValueWithKeyFromPlugin("recplay_ui");
        if (TextUtils.isEmpty(mClass)) {
            LogUtils.e("the value of recplay_ui in plugin_config is null");
        } else {
            try {
                LYContext lyContext = new LYContext(activity);
                Class<?> localClass = lyContext.getClassLoader().loadClass(mClass);
                Constructor<?> localConstructor = localClass.getDeclaredConstructor(Context.class);
                Object localObject = localConstructor.newInstance(lyContext);
                Method localMethod = localClass.getMethod("showUI", int.class);
                localMethod.invoke(localObject, showType);
            } catch (ClassNotFoundException e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            } catch (NoSuchMethodException e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            } catch (IllegalArgumentException e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            } catch (IllegalAccessException e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            } catch (InvocationTargetException e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            } catch (InstantiationException e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            } catch (Exception e) {
                LogUtils.w(LogUtils.getStackTraceString(e));
            }
        }
    }

    /**
     * Watches connectivity change broadcasts through the Application context for as long as the
     * SDK stays initialized.
     */
    private static void registerNetWortStatReceiver() {
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        sConnectionChangeReceiver = new ConnectionChangeReceiver();
        context.registerReceiver(sConnectionChangeReceiver, intentFilter);
    }

    private static void unregisterReceiver() {
        // Called only from release, after its isInitialize check, which ties this call to the
        // registration made by initialize.
        context.unregisterReceiver(sConnectionChangeReceiver);
    }

    /**
     * Passes the projection to the record manager; before initialize it is only logged and
     * dropped.
     */
    public static void setMediaProjection(MediaProjection mediaProjection) {
        if (sRecordManager != null) {
            sRecordManager.setMediaProjection(mediaProjection);
        } else {
            LogUtils.i("RecordManager not initialized.");
        }
    }
}
