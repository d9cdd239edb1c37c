package com.ZaldaTo.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.share.ShareManager;

import java.util.List;

/**
 * Pauses the running uploads when the device moves to a network other than Wi-Fi, unless the
 * game allowed uploads there (RecPlay.Sharer.setNotWifiAllowShare).
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            LogUtils.d("network disconnected");
            return;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            LogUtils.d("network changed to wifi");
            return;
        }
        if (PreferencesUtils.getBoolean(context, "notwificanupload")) {
            LogUtils.d("network changed to type " + info.getType() + ", uploads allowed");
            return;
        }
        IShare share = RecPlay.getIShare();
        SdkDbManager db = RecPlay.getSdkDbManager();
        if (share == null || db == null) {
            return;
        }
        List<Video> videos = db.getVideoFromDb();
        for (Video video : videos) {
            if (video.getShareType() == ShareManager.SHARE_UPLOADING) {
                LogUtils.i("not on wifi, pause upload of " + video.getVideoId());
                share.pausePublishVideo(video.getVideoId());
            }
        }
    }
}
