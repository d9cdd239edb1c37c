package com.ZaldaTo.core;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.text.TextUtils;

import com.ZaldaTo.common.utils.FileUtils;
import com.ZaldaTo.common.utils.LogUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the recorders: the listeners, the output path and the shared state. The subclass does
 * the recording and calls super first in the start, pause, resume and stop methods, which answer
 * whether the subclass should go on.
 */
public abstract class RecordManager {
    /**
     * The SDK-mode recorder (com.ZaldaTo.rec.SdkRecordManager), the only one there is.
     */
    public static final int TYPE_SDK = 1;

    private static final String SDK_RECORD_MANAGER = "com.ZaldaTo.rec.SdkRecordManager";

    private static RecordManager sInstance;

    // Events come from the recorder's handler thread while listeners may (un)register themselves.
    private List<RecPlay.Recorder.RecorderListener> mListeners = new CopyOnWriteArrayList<RecPlay.Recorder.RecorderListener>();
    private String mPath;
    private HashMap<String, Object> mMetadata = new HashMap<String, Object>();
    private MediaProjection mMediaProjection;

    protected RecordManager(Context context) {
    }

    public static synchronized RecordManager getInstance(Context context) {
        if (sInstance == null) {
            try {
                Class<?> clazz = Class.forName(SDK_RECORD_MANAGER);
                Constructor<?> constructor = clazz.getDeclaredConstructor(Context.class);
                constructor.setAccessible(true);
                sInstance = (RecordManager) constructor.newInstance(context);
            } catch (Exception e) {
                LogUtils.e("create " + SDK_RECORD_MANAGER + " failed. " + LogUtils.getStackTraceString(e));
                return null;
            }
        }
        return sInstance;
    }

    public void registerListener(RecPlay.Recorder.RecorderListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterListener(RecPlay.Recorder.RecorderListener listener) {
        mListeners.remove(listener);
    }

    public void onRecordingStarted() {
        for (RecPlay.Recorder.RecorderListener listener : mListeners) {
            listener.onRecordingStarted();
        }
    }

    /**
     * Puts the finished file into the db before the listeners hear of it, so that they find it
     * there.
     */
    public void onRecordingStopped() {
        if (!TextUtils.isEmpty(mPath)) {
            try {
                RecPlay.updateDB(mPath);
            } catch (Exception e) {
                LogUtils.e("update db with " + mPath + " failed. " + LogUtils.getStackTraceString(e));
            }
        }
        for (RecPlay.Recorder.RecorderListener listener : mListeners) {
            listener.onRecordingStopped();
        }
    }

    public void onRecordingFailed(int errCode, String msg) {
        for (RecPlay.Recorder.RecorderListener listener : mListeners) {
            listener.onRecordingFailed(errCode, msg);
        }
    }

    public void onRecordingWarning(int warningCode, String msg) {
        for (RecPlay.Recorder.RecorderListener listener : mListeners) {
            listener.onRecordingWarning(warningCode, msg);
        }
    }

    /**
     * @return true when the path is not empty; its folder is created
     */
    public boolean startRecording(String path) {
        if (!isRecording()) {
            mPath = path;
        }
        if (TextUtils.isEmpty(path)) {
            LogUtils.e("startRecording: the video path is empty.");
            return false;
        }
        File parent = new File(path).getParentFile();
        if (parent != null && !FileUtils.createDir(parent.getAbsolutePath())) {
            LogUtils.e("startRecording: cannot create " + parent.getAbsolutePath());
        }
        return true;
    }

    /**
     * @return true while recording, i.e. when there is something to pause
     */
    public boolean pauseRecording() {
        return isRecording();
    }

    /**
     * @return true while paused, i.e. when there is something to resume
     */
    public boolean resumeRecording() {
        return isPaused();
    }

    /**
     * @return true when there is nothing to stop
     */
    public boolean stopRecording() {
        return !isRecording();
    }

    public boolean isSdk() {
        return getType() == TYPE_SDK;
    }

    public int getType() {
        return TYPE_SDK;
    }

    public boolean startLiveRecording(int vid) {
        LogUtils.w("live recording is not supported. vid = " + vid);
        return false;
    }

    public void setMetadata(String key, Object value) {
        LogUtils.d("setMetadata " + key + " = " + value);
        mMetadata.put(key, value);
    }

    public void setMetadata(Map<String, Object> metadata) {
        if (metadata == null) {
            return;
        }
        LogUtils.d("setMetadata " + metadata);
        mMetadata.putAll(metadata);
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        LogUtils.d("setMediaProjection " + mediaProjection);
        mMediaProjection = mediaProjection;
    }

    protected abstract void initialize();

    public abstract boolean isRecording();

    public abstract boolean isPaused();

    public abstract int isSupported();

    public abstract boolean isHDSupported();

    public abstract long getRecordTime();

    public void release() {
        mListeners.clear();
        synchronized (RecordManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
