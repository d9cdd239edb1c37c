/*
 * Sets up the test host for every SDK test before each test. This covers mounted external storage
 * with 1000 MB free, the granted permissions, a Wi-Fi connection, a paced fake microphone, and a
 * stub API server whose URL replaces both API hosts. After each test it stops any recording,
 * releases the SDK and stops the server. await polls a condition for up to 15 seconds while
 * running the main looper. releaseSdk and initializeSdk use it to wait for the SDK's background
 * start-up steps.
 */
package com.ZaldaTo.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.stubs.ApiServer;
import com.qiniu.conf.Conf;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Plays the host's part for the SDK tests: storage, permissions, network and the stand-in server. */
public abstract class SdkHost {
    /** The device's microphone: 8 kHz mono 16-bit samples, delivered in real time. */
    public static final ShadowAudioRecord.AudioRecordSource MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
        // 8 kHz mono 16-bit audio is 16,000 bytes per second, or 16 bytes per millisecond. So 3200
        // bytes sleep 200 ms; at least 1 ms is slept.
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            try {
                Thread.sleep(Math.max(1, size / 16));
            } catch (InterruptedException e) {
                // An interrupted read returns no data.
                return 0;
            }
            return size;
        }
    };
    protected Application app;
    protected ApiServer server;
    protected String baseDir;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeMegabytes(1000);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        ShadowAudioRecord.setSource(MICROPHONE);
        server = new ApiServer().start();
        // Both the SDK's API host and the upload host point at the stub server.
        Constants.API_HOST = server.url();
        Conf.UP_HOST = server.url();
        baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/rec/";
    }

    @After
    public void tearDownHost() {
        // Stops a recording that a test left running before releasing.
        if (RecPlay.Recorder.isRecording()) {
            RecPlay.Recorder.stopRecording();
        }
        releaseSdk();
        // The keep count is reset because a test sets it and it outlasts a single test.
        RecPlay.setKeepAutoRecVideoCount(0);
        server.stop();
    }

    protected void setFreeMegabytes(int mb) {
        // Free, available and total space are set together as blocks. With ShadowStatFs's
        // 4096-byte blocks, 256 blocks make 1 MB, so 50 MB is 12,800 blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), mb * 256, mb * 256, mb * 256);
    }

    protected void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** setAppToken, initialize, then waits for the whitelist so that the recorder answers. */
    protected void initializeSdk() {
        RecPlay.setAppToken(app, "app1", "key1");
        assertTrue(RecPlay.initialize(app, baseDir));
        await(new Callable<Boolean>() {
            public Boolean call() {
                int s = RecPlay.Recorder.isSupported();
                return s == 0 || s == 1;
            }
        });
    }

    /** Waits for the SDK's start-up check of the app, which release would cut short, then releases. */
    protected void releaseSdk() {
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String log = logText();
                // Splitting with limit -1 yields one piece more than the number of matches. For
                // example, two "initialized" lines and one "failed" line give 3 against 2, so the
                // wait goes on until every start-up check has ended.
                return log.split("LyCore initialized", -1).length == log.split("check authorizer failed", -1).length;
            }
        });
        RecPlay.release(app);
    }

    protected String logText() throws Exception {
        // Only the first log file is read, and "" is returned when none exists yet.
        File[] logs = new File(baseDir + app.getPackageName() + "/log").listFiles();
        return logs == null || logs.length == 0 ? "" : new String(Files.readAllBytes(logs[0].toPath()));
    }

    protected File videoFile(String name) {
        return new File(RecPlay.getVideoDir(), name);
    }

    /**
     * A timeout fails through assertTrue's AssertionError. An exception thrown by the condition is
     * wrapped in an AssertionError. The main looper is idled between polls and once more at the
     * end, so posted work has run when await returns.
     */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
