/*
 * Adds one button at the top right of the activity's content that toggles recording through
 * RecPlay.Recorder and shows REC or STOP with a matching background.
 */
package com.ZaldaTo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.core.RecPlay;

/**
 * The record toolbar named by recplay_toolbar in plugin_config: one button over the game's
 * content that starts and stops recording. RecPlay.showToolBar builds it through LYContext.
 */
public class RecordToolbar {
    /**
     * The first color is the background while not recording, the second while recording.
     */
    private static final int COLOR_IDLE = Color.rgb(0x2E, 0x7D, 0x32);
    private static final int COLOR_RECORDING = Color.rgb(0xC6, 0x28, 0x28);
    private Button mButton;

    public RecordToolbar(Context context) {
        // The showRecordToolbar preference defaults to true; when it is off, the constructor
        // returns before any button is built.
        if (!PreferencesUtils.getBoolean(context, "showRecordToolbar", true)) {
            LogUtils.i("record toolbar turned off by the game");
            return;
        }
        // The context must be a ContextWrapper whose base context is an Activity, or this cast
        // throws.
        Activity activity = (Activity) ((ContextWrapper) context).getBaseContext();
        mButton = new Button(activity);
        mButton.setTextColor(Color.WHITE);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read again afterwards rather than flipped, so the label follows
                // what the recorder reports.
                if (RecPlay.Recorder.isRecording()) {
                    RecPlay.Recorder.stopRecording();
                } else {
                    RecPlay.Recorder.startRecording();
                }
                updateState();
            }
        });
        updateState();
        activity.addContentView(mButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    private void updateState() {
        boolean recording = RecPlay.Recorder.isRecording();
        mButton.setText(recording ? "STOP" : "REC");
        mButton.setBackgroundColor(recording ? COLOR_RECORDING : COLOR_IDLE);
    }
}
