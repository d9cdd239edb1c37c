/*
 * Robolectric tests of RecPlay.Recorder on the host set up by SdkHost. A listener appends each
 * recorder callback to a list, so tests compare the exact order of events. The tests cover
 * starting, pausing, resuming and stopping into the video list, and wake-lock handling. They also
 * check file naming from the app label, activity lifecycle hooks, the keep count, whitelist
 * refusal from the stub server, and the low-free-space checks before and during a recording.
 */
package com.ZaldaTo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ZaldaTo.common.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RecordTest extends SdkHost {
    /**
     * Events in arrival order, as "started", "stopped", "failed N" or "warning N".
     */
    private final List<String> events = new ArrayList<String>();

    private final RecPlay.Recorder.RecorderListener listener = new RecPlay.Recorder.RecorderListener() {
        public void onRecordingStopped() { events.add("stopped"); }
        public void onRecordingStarted() { events.add("started"); }
        public void onRecordingFailed(int errCode, String msg) { events.add("failed " + errCode); }
        public void onRecordingWarning(int code, String msg) { events.add("warning " + code); }
    };

    /**
     * The short sleep gives the recording some audio before it stops.
     */
    private String record(String path) throws InterruptedException {
        assertTrue(RecPlay.Recorder.startRecording(path));
        Thread.sleep(30);
        assertTrue(RecPlay.Recorder.stopRecording());
        return path;
    }

    @Test
    public void recordsPausesResumesAndStopsIntoTheDb() throws Exception {
        initializeSdk();
        RecPlay.Recorder.registerListener(listener);
        assertTrue(RecPlay.Recorder.isHDSupported());
        assertEquals(RecordManager.TYPE_SDK, RecPlay.Recorder.getType());
        assertTrue(RecPlay.Recorder.startRecording());
        assertTrue(RecPlay.Recorder.isRecording());
        // A wake lock is held only while recording, as checked again after stop.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Thread.sleep(60);
        long paused = RecPlay.Recorder.getRecTime();
        // Recording time is in milliseconds, so after a 60 ms sleep it should be at least 50.
        assertTrue(paused >= 50);
        assertTrue(RecPlay.Recorder.pauseRecording());
        assertTrue(RecPlay.Recorder.isPaused());
        Thread.sleep(60);
        // While paused the recording time does not move.
        assertEquals(paused, RecPlay.Recorder.getRecTime());
        assertTrue(RecPlay.Recorder.resumeRecording());
        assertFalse(RecPlay.Recorder.isPaused());
        Thread.sleep(30);
        assertTrue(RecPlay.Recorder.getRecTime() > paused);
        assertTrue(RecPlay.Recorder.stopRecording());
        assertFalse(RecPlay.Recorder.isRecording());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        String path = RecPlay.Recorder.getLastRecordingFile();
        assertTrue(new File(path).length() > 0);
        // The file name starts with the app's label, here "Game".
        assertTrue(path.startsWith(RecPlay.getVideoDir() + File.separator + "Game"));
        assertEquals(1, RecPlay.Sharer.getVideoList().size());
        assertEquals(path, RecPlay.Sharer.getVideoList().get(0).getVideoUrl());
        assertEquals("[started, stopped]", events.toString());
    }

    @Test
    public void literalAppLabelNamesTheRecording() {
        initializeSdk();
        // With labelRes 0 the label comes from the literal nonLocalizedLabel.
        app.getApplicationInfo().labelRes = 0;
        app.getApplicationInfo().nonLocalizedLabel = "Literal";
        assertTrue(RecPlay.Recorder.startRecording());
        RecPlay.Recorder.stopRecording();
        assertTrue(RecPlay.Recorder.getLastRecordingFile().startsWith(RecPlay.getVideoDir() + File.separator + "Literal"));
    }

    @Test
    public void activityPauseAndResumeHooksPauseAndResumeTheRecording() {
        initializeSdk();
        RecPlay.Recorder.startRecording();
        // Pausing the activity pauses the recording, and resuming it resumes the recording.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup().pause();
        assertTrue(RecPlay.Recorder.isPaused());
        game.resume();
        assertFalse(RecPlay.Recorder.isPaused());
        assertTrue(RecPlay.Recorder.isRecording());
    }

    @Test
    public void answersBeforeInitialize() {
        // Before initialize the recorder gives -100 and refuses or returns nothing for every call.
        assertEquals(-100, RecPlay.Recorder.isSupported());
        assertFalse(RecPlay.Recorder.startRecording());
        assertFalse(RecPlay.Recorder.isHDSupported());
        assertNull(RecPlay.Recorder.getLastRecordingFile());
    }

    @Test
    public void secondStartWhileRecordingKeepsTheRecording() throws Exception {
        initializeSdk();
        RecPlay.Recorder.registerListener(listener);
        String path = videoFile("a.mp4").getPath();
        assertTrue(RecPlay.Recorder.startRecording(path));
        // A second start reports true but keeps recording into the first path, with no second
        // "started".
        assertTrue(RecPlay.Recorder.startRecording(videoFile("b.mp4").getPath()));
        RecPlay.Recorder.stopRecording();
        assertEquals("[started, stopped]", events.toString());
        assertEquals(1, RecPlay.Sharer.getVideoList().size());
        assertEquals(path, RecPlay.Sharer.getVideoList().get(0).getVideoUrl());
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void keepCountTrimsTheOldestRecording() throws Exception {
        // A keep count of 1 means the second finished recording removes the first.
        RecPlay.setKeepAutoRecVideoCount(1);
        initializeSdk();
        File first = new File(record(videoFile("first.mp4").getPath()));
        // Keeps the two recordings more than a second apart, so their second-based times differ.
        Thread.sleep(1100);
        String second = record(videoFile("second.mp4").getPath());
        assertFalse(first.exists());
        assertEquals(1, RecPlay.Sharer.getVideoList().size());
        assertEquals(second, RecPlay.Recorder.getLastRecordingFile());
    }

    @Test
    public void whitelistRefusalMeansNotSupported() {
        // Makes the stub server refuse this device; the SDK then stores flag 1 and reports -1.
        server.hwSupport = 7;
        RecPlay.setAppToken(app, "app1", "key1");
        RecPlay.initialize(app, baseDir);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return PreferencesUtils.getInt(app, "supportFromServerFlag") == 1;
            }
        });
        assertEquals(-1, RecPlay.Recorder.isSupported());
        assertFalse(RecPlay.Recorder.isHDSupported());
    }

    @Test
    public void tooLittleFreeSpaceRefusesTheStart() {
        initializeSdk();
        RecPlay.Recorder.registerListener(listener);
        // 50 MB free is too little, so the start fails with warning 10 before any "started".
        setFreeMegabytes(50);
        assertFalse(RecPlay.Recorder.startRecording());
        assertFalse(RecPlay.Recorder.isRecording());
        assertEquals("[warning 10]", events.toString());
    }

    @Test
    public void lowSpaceWhileRecordingStopsOnceAndEndsTheChecks() throws Exception {
        initializeSdk();
        RecPlay.Recorder.registerListener(listener);
        assertTrue(RecPlay.Recorder.startRecording());
        setFreeMegabytes(50);
        // Moving the clock on a minute triggers the periodic space check during the recording.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("stopped");
            }
        });
        // A second minute with a 300 ms wait shows no further warning or stop.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Thread.sleep(300);
        assertEquals("[started, warning 10, stopped]", events.toString());
    }
}
