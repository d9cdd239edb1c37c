/*
 * Runs a fixed script against the SDK on a worker thread started from onCreate. It sets the token,
 * initializes, waits for recorder support, records for three seconds, then lists and publishes the
 * recording. It then binds the feedback service, sends a motor command, a pose and an event,
 * unbinds and releases. The steps block on sleeps and latches on that thread, and only the bind is
 * posted to the main thread with runOnUiThread. The volatile mDone flag is the only state shared
 * with the caller, which polls isDone until it turns true.
 */
package com.ZaldaTo.example;

import android.app.Activity;
import android.os.Bundle;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.core.RecPlay;
import com.brisato.lib.feedback.FeedbackServiceImpl;
import com.brisato.lib.feedback.OnFeedbackServiceListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example game's Activity: records a few seconds, shares the recording, then drives the
 * motion-feedback service. It plays on a thread of its own and prints each step.
 */
public class GameActivity extends Activity {
    /**
     * Written by the play thread and read by the test's main thread; volatile makes the final true
     * visible there without a lock.
     */
    private volatile boolean mDone;

    public boolean isDone() {
        return mDone;
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    play();
                } catch (Exception e) {
                    print("failed: " + e);
                }
                // Set after the catch, so a failed script still ends the caller's wait loop.
                mDone = true;
            }
        }).start();
    }

    private void play() throws InterruptedException {
        RecPlay.setAppToken(this, "example-app", "example-key");
        print("initialize: " + RecPlay.initialize(getApplication(), "/sdcard/example/"));
        int supported = RecPlay.Recorder.isSupported();
        // Keeps polling while the value is negative, up to 100 tries 100 ms apart (about 10
        // seconds), then prints whatever value it last got.
        for (int i = 0; i < 100 && supported < 0; i++) {
            Thread.sleep(100);
            supported = RecPlay.Recorder.isSupported();
        }
        print("isSupported: " + supported + ", HD: " + RecPlay.Recorder.isHDSupported());

        print("startRecording: " + RecPlay.Recorder.startRecording());
        Thread.sleep(3000);
        print("recorded ms: " + RecPlay.Recorder.getRecTime());
        print("stopRecording: " + RecPlay.Recorder.stopRecording());
        String path = RecPlay.Recorder.getLastRecordingFile();
        print("last recording: " + path);
        for (Video video : RecPlay.Sharer.getVideoList()) {
            print("video list: " + video);
        }

        // Count of one: whichever of completed or failed fires first releases the wait.
        final CountDownLatch uploadEnded = new CountDownLatch(1);
        RecPlay.Sharer.registerListener(new RecPlay.Sharer.SharerListener() {
            public void onUploadProgress(String videoId, float progress) { print("upload progress " + progress); }
            public void onUploadPreparing(String videoId) { print("upload preparing " + videoId); }
            public void onUploadPrepared(String videoId, String shareUrl) { print("upload prepared, share url " + shareUrl); }
            public void onUploadStarted(String videoId) { print("upload started"); }
            public void onUploadPaused(String videoId) { print("upload paused"); }
            public void onUploadCompleted(String videoId) {
                print("upload completed " + videoId);
                uploadEnded.countDown();
            }
            public void onUploadFailed(String videoId, int errorCode, String errorMessage) {
                print("upload failed " + errorCode + " " + errorMessage);
                uploadEnded.countDown();
            }
        });
        String videoId = RecPlay.Sharer.publishVideo(path, "My run", "A few seconds of play");
        // The boolean result is ignored, so after a 60-second timeout the status is still queried.
        uploadEnded.await(60, TimeUnit.SECONDS);
        print("video status: " + RecPlay.Sharer.getVideoStatus(videoId));

        final CountDownLatch ready = new CountDownLatch(1);
        final FeedbackServiceImpl feedback = new FeedbackServiceImpl(this);
        feedback.setServiceListener(new OnFeedbackServiceListener() {
            public void onFeedbackServiceReady(boolean isReady) {
                print("feedback service ready: " + isReady);
                ready.countDown();
            }
        });
        // The bind runs on the main thread while this thread waits below; the listener counts
        // ready down, or the wait gives up after 10 seconds and the commands are sent anyway.
        runOnUiThread(new Runnable() {
            public void run() {
                feedback.bind();
            }
        });
        ready.await(10, TimeUnit.SECONDS);
        print("feedback service replied to startMotor: " + feedback.startMotor(1, 0, 500L));
        feedback.setPoseState(1, 0f, 0f, 9.8f, 0f, 0f, 0f);
        feedback.startEvent(1, 7, 0.8f);
        print("feedback event sent, service enabled: " + feedback.isServiceEnable());
        feedback.unbind();

        RecPlay.release(getApplication());
        print("released");
    }
}
