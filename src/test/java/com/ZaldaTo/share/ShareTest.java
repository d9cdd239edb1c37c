/*
 * Runs whole uploads through RecPlay.Sharer against SdkHost's server. It checks the listener's
 * event order, the blocks and files the server received, pausing on leaving Wi-Fi, refused tokens
 * and mkfile retries. Each test writes its own 5 MiB random video with start, publishes it, and
 * waits for an event name that the listener adds to events. assertShared then ties the video id to
 * the file's MD5 and to what the server stored.
 */
package com.ZaldaTo.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.ZaldaTo.common.utils.MD5Utils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.core.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends SdkHost {
    /**
     * Synchronized because the listener may add to it while awaitEvent reads it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The test sets this flag and the listener reads it, hence volatile. The listener clears it on
     * first use, so the network switches only once.
     */
    private volatile boolean leaveWifiAtBlockEnd;

    private final RecPlay.Sharer.SharerListener listener = new RecPlay.Sharer.SharerListener() {
        public void onUploadProgress(String videoId, float progress) {
            // Progress is noted only once, however many progress callbacks come, so the whole
            // sequence can be compared as one string.
            if (!events.contains("progress")) events.add("progress");
            // The test later expects one mkblk before the pause and two after resuming. So the
            // switch to mobile data, the connectivity broadcast and the 500 ms wait must all fall
            // after the first block is sent.
            if (leaveWifiAtBlockEnd && progress >= 80) {
                leaveWifiAtBlockEnd = false;
                setNetwork(ConnectivityManager.TYPE_MOBILE);
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                sleep(500);
            }
        }
        public void onUploadCompleted(String videoId) { events.add("completed"); }
        public void onUploadFailed(String videoId, int errorCode, String msg) { events.add("failed " + errorCode); }
        public void onUploadPaused(String videoId) { events.add("paused"); }
        public void onUploadPreparing(String videoId) { events.add("preparing"); }
        public void onUploadPrepared(String videoId, String shareUrl) { events.add("prepared " + shareUrl); }
        public void onUploadStarted(String videoId) { events.add("started"); }
    };

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    private String start(int seed) throws Exception {
        initializeSdk();
        RecPlay.Sharer.registerListener(listener);
        File file = videoFile("v" + seed + ".mp4");
        file.getParentFile().mkdirs();
        // Each seed gives different bytes and so a different MD5, which becomes the video id. The
        // 5 MiB go up in two blocks, as the mkblk counts below show.
        byte[] data = new byte[5 * 1024 * 1024];
        new Random(seed).nextBytes(data);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file.getPath();
    }

    private void awaitEvent(final String event) {
        await(new Callable<Boolean>() {
            public Boolean call() { return events.contains(event); }
        });
    }

    private void assertShared(String path, String id) throws Exception {
        // The video id must equal the file's MD5, the server's stored bytes must match the file,
        // and the saved video data must carry the same hash.
        assertEquals(MD5Utils.getFileMd5(new File(path)), id);
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get(path)), server.files.get(id)));
        assertEquals(id, server.savedVideoData.get("hash"));
        assertEquals(ShareManager.SHARE_SHARED, RecPlay.Sharer.getVideoStatus(id));
    }

    @Test
    public void publishUploadsTheBlocksAndSharesTheVideo() throws Exception {
        String path = start(1);
        RecPlay.Sharer.setDefaultVideoTitle("My game");
        // The empty title is expected to be replaced by the default title in the get_upload_token
        // request.
        String id = RecPlay.Sharer.publishVideo(path, "", "desc");
        awaitEvent("completed");
        // The share URL in the prepared event is the server's url followed by /v/ and the id.
        assertEquals("[preparing, prepared " + server.url() + "/v/" + id + ", started, progress, completed]", events.toString());
        assertEquals("My game", server.requests.get("/v2_video/get_upload_token").get(0).get("title"));
        assertEquals(2, server.mkblkCount.get());
        assertShared(path, id);
    }

    @Test
    public void leavingWifiPausesAndResumeSendsOnlyTheMissingBlock() throws Exception {
        String path = start(2);
        leaveWifiAtBlockEnd = true;
        String id = RecPlay.Sharer.publishVideo(path, "t", "d");
        awaitEvent("paused");
        assertEquals(ShareManager.SHARE_PAUSED, RecPlay.Sharer.getVideoStatus(id));
        // Only the first block reached the server before the pause. Resuming adds just one more
        // mkblk, so the first block is not sent again.
        assertEquals(1, server.mkblkCount.get());
        RecPlay.Sharer.resumePublishVideo(id);
        awaitEvent("completed");
        assertEquals(2, server.mkblkCount.get());
        assertShared(path, id);
    }

    @Test
    public void refusedTokenFailsTheUpload() throws Exception {
        String path = start(3);
        server.issueBadTokens = true;
        String id = RecPlay.Sharer.publishVideo(path, "t", "d");
        awaitEvent("failed 401");
        assertEquals(ShareManager.SHARE_FAILED, RecPlay.Sharer.getVideoStatus(id));
    }

    @Test
    public void notOnWifiUploadsOnlyWhenAllowed() throws Exception {
        String path = start(4);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // On mobile data, publishVideo returns null and starts nothing until
        // setNotWifiAllowShare(true) is called.
        assertNull(RecPlay.Sharer.publishVideo(path, "t", "d"));
        RecPlay.Sharer.setNotWifiAllowShare(true);
        String id = RecPlay.Sharer.publishVideo(path, "t", "d");
        awaitEvent("completed");
        assertShared(path, id);
    }

    @Test
    public void mkfileIsRetriedOn5xxButNotOn579() throws Exception {
        String path = start(5);
        // One queued 503 makes the first mkfile fail, and the retry succeeds, giving two mkfile
        // calls.
        server.mkfileFailures.add(503);
        String id = RecPlay.Sharer.publishVideo(path, "t", "d");
        awaitEvent("completed");
        assertEquals(2, server.mkfileCount.get());
        assertShared(path, id);

        // A queued 579 ends the second upload with error code 0 after one more mkfile call, three
        // in all, so 579 is not retried.
        server.mkfileFailures.add(579);
        RecPlay.Sharer.publishVideo(start(6), "t", "d");
        awaitEvent("failed 0");
        assertEquals(3, server.mkfileCount.get());
    }
}
