package com.ZaldaTo.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.core.RecPlay;

import java.util.List;

/**
 * The UI named by recplay_ui in plugin_config: a dialog listing the recorded videos; choosing one
 * publishes it. The same list serves every showType. RecPlay builds a new instance for showUI and
 * keeps another for the lifecycle hooks, so the open list is shared between them.
 */
public class RecPlayUI {
    private static final String[] SHARE_STATES = {"not shared", "uploading", "paused", "shared", "failed"};
    private static AlertDialog sDialog;
    private static boolean sHiddenByPause;
    private Context mContext;

    public RecPlayUI(Context context) {
        mContext = context;
    }

    public void showUI(int showType) {
        final List<Video> videos = RecPlay.Sharer.getVideoList();
        if (videos == null) {
            return;
        }
        String[] items = new String[videos.size()];
        for (int i = 0; i < items.length; i++) {
            int state = videos.get(i).getShareType();
            items[i] = videos.get(i).getVideoName() + " - "
                    + (state >= 0 && state < SHARE_STATES.length ? SHARE_STATES[state] : String.valueOf(state));
        }
        sDialog = new AlertDialog.Builder(mContext).setTitle("RecPlay")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Video video = videos.get(which);
                        RecPlay.Sharer.publishVideo(video.getVideoUrl(), video.getVideoName(), "");
                    }
                }).create();
        sHiddenByPause = false;
        sDialog.show();
    }

    public void onPause() {
        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
            sHiddenByPause = true;
        }
    }

    public void onResume() {
        if (sDialog != null && sHiddenByPause) {
            sHiddenByPause = false;
            sDialog.show();
        }
    }
}
