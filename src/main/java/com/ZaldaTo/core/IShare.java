package com.ZaldaTo.core;

import android.content.Context;

import com.ZaldaTo.common.utils.LogUtils;

import java.lang.reflect.Constructor;

/**
 * Publishing of videos: uploads them and reports their progress to the SharerListeners.
 */
public abstract class IShare {
    private static final String SHARE_MANAGER = "com.ZaldaTo.share.ShareManager";

    public static IShare getInstance(Context context, Authorizer authorizer, SdkDbManager dbManager) {
        try {
            Class<?> clazz = Class.forName(SHARE_MANAGER);
            Constructor<?> constructor = clazz.getDeclaredConstructor(Context.class, Authorizer.class, SdkDbManager.class);
            return (IShare) constructor.newInstance(context, authorizer, dbManager);
        } catch (Exception e) {
            LogUtils.e("create " + SHARE_MANAGER + " failed. " + LogUtils.getStackTraceString(e));
            return null;
        }
    }

    public abstract void initialize();

    public abstract void addShareListener(RecPlay.Sharer.SharerListener listener);

    public abstract void removeShareListener(RecPlay.Sharer.SharerListener listener);

    public abstract void setDefaultTitle(String title);

    public abstract void setDefaultDesc(String desc);

    public abstract void setShareContent(String content);

    /**
     * @return the id of the video, at once; the upload goes on in the background
     */
    public abstract String publishVideo(String path, String title, String desc, String cid);

    public abstract void pausePublishVideo(String videoId);

    public abstract void resumePublishVideo(String videoId);

    public abstract void release();
}
