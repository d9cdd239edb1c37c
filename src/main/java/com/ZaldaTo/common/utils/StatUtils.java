package com.ZaldaTo.common.utils;

import android.content.Context;

import com.ZaldaTo.core.RecPlay;

/**
 * The statistics service the SDK reported to cannot be had; events are only recorded in the SDK
 * log.
 */
public class StatUtils {

    public static void initialize(Context context) {
        LogUtils.d("StatUtils initialize, statistics go to the SDK log");
    }

    public static void onEvent(Context context, String eventId, String label) {
        if (RecPlay.USE_BAIDU_STAT) {
            LogUtils.i("stat event " + eventId + " : " + label);
        }
    }
}
