/*
 * Sets every device fact the SDK checks before GameActivity is built, because building it starts
 * its play thread at once: storage state and free blocks, the fake microphone, both permissions, a
 * connected Wi-Fi network and the binder for the feedback service. For the same reason, API_HOST
 * and Conf.UP_HOST both point at one local ApiServer before setup. The test then pumps the main
 * looper until the activity reports done or two minutes pass. It prints what the feedback service
 * recorded in its static lists and stops the server in every case.
 */
package com.ZaldaTo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.stubs.ApiServer;
import com.brisato.lib.stubs.FeedbackDeviceService;
import com.qiniu.conf.Conf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the example game under Robolectric, which plays the device: mounted storage with free
 * space, a microphone, granted permissions, Wi-Fi, the installed feedback service. The SDK's web API and upload
 * server are the stand-in ApiServer on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // 16000 bytes per second is 16 bytes per ms, so a 3200-byte read sleeps 200
                    // ms; a read under 16 bytes still sleeps 1 ms.
                    Thread.sleep(Math.max(1, size / 16)); // 8 kHz mono 16-bit, in real time
                } catch (InterruptedException e) {
                    // An interrupted read reports no bytes instead of throwing.
                    return 0;
                }
                return size;
            }
        });
        // With the shadow's 4096-byte blocks, 256000 available blocks give
        // AndroidUtils.getSDAvailableSize 1000 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256000, 256000, 256000);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Any bindService for this component name is answered with this service's own binder, so
        // the activity's FeedbackServiceImpl talks to the instance whose static lists are printed
        // below.
        FeedbackDeviceService service = Robolectric.buildService(FeedbackDeviceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FeedbackDeviceService.class),
                service.onBind(null));

        ApiServer server = new ApiServer().start();
        Constants.API_HOST = server.url();
        Conf.UP_HOST = server.url();
        try {
            ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
            // Deadline of 120000 ms; the loop also ends once isDone turns true, which the play
            // thread sets even after a failure.
            long end = System.currentTimeMillis() + 120000;
            while (!game.get().isDone() && System.currentTimeMillis() < end) {
                // Runs the work posted to the main looper, including the bind that GameActivity
                // posts with runOnUiThread; that bind waits here until the looper is idled.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // These print whatever arrived, even when the loop stopped on the deadline.
            for (FeedbackDeviceService.MotorCommand m : FeedbackDeviceService.sMotorCommands) {
                System.out.println("[example] the feedback service got motor " + m.id + " type " + m.type + " for " + m.time + " ms");
            }
            for (android.os.Bundle event : FeedbackDeviceService.sStartedEvents) {
                System.out.println("[example] the feedback service got event " + event.getInt("id") + " scale " + event.getFloat("scale"));
            }
        } finally {
            // Runs even when setup or the loop throws, so the port is given back.
            server.stop();
        }
    }
}
