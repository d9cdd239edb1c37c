/*
 * Robolectric tests of RecPlay initialization, built on SdkHost's storage, network and stub
 * server. A shadow of the media scanner keeps every scan request so the test can complete it by
 * hand. A fake MediaStore provider answers the follow-up query with one row built from the file on
 * disk. Together these drive the library scan that initialize starts. The tests cover: token and
 * argument checks, manifest metadata copied into preferences, settings that survive release and
 * re-initialize, user sync requests, and videos added or dropped as files appear or vanish.
 */
package com.ZaldaTo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.ZaldaTo.common.User;
import com.ZaldaTo.common.utils.ConfigUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InitializeTest.ScannerShadow.class)
public class InitializeTest extends SdkHost {

    /** The media scanner of the host: keeps the SDK's scan requests for the test to answer. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerShadow {
        /**
         * Each entry holds the first path and the completion callback; a synchronized list because
         * the test reads it while the SDK adds to it.
         */
        static final List<Object[]> SCANS = Collections.synchronizedList(new ArrayList<Object[]>());

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // Only paths[0] is kept, and the callback is not run here; the test calls it later to
            // finish the scan.
            SCANS.add(new Object[]{paths[0], callback});
        }
    }

    /** MediaStore's answer for a scanned file: one row for the path asked. */
    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The first selection argument carries the path with '%' wildcards, which are removed
            // to find the file again.
            File f = new File(args[0].replace("%", ""));
            MatrixCursor c = new MatrixCursor(projection);
            // Values are placed by position, so they fit only the column order the SDK asks for.
            // The title is the file name without ".mp4"; size and seconds-based modification time
            // come from the real file.
            c.addRow(new Object[]{1, f.getPath(), 1, 0, f.getName().replace(".mp4", ""), 0, "video/mp4", 0, f.length(), f.lastModified() / 1000});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void awaitLog(final String text) {
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception { return logText().contains(text); }
        });
    }

    @Test
    public void initializeCreatesTheVideoDb() {
        // The token must be set before initialize, as the next test shows.
        RecPlay.setAppToken(app, "app1", "key1");
        assertTrue(RecPlay.initialize(app, baseDir));
        assertTrue(app.getDatabasePath("recplay_videos.db").exists());
        assertEquals(0, RecPlay.Sharer.getVideoList().size());
    }

    @Test
    public void initializeWithoutTokenThrows() {
        try {
            RecPlay.initialize(app, baseDir);
            fail();
        } catch (RuntimeException e) {
            assertEquals("You should call method RecPlay.setAppToken first!", e.getMessage());
        }
        // A failed initialize leaves the recorder reporting -100, the same as never initialized.
        assertEquals(-100, RecPlay.Recorder.isSupported());
    }

    @Test
    public void initializeAndReleaseAsAGameDoes() throws Exception {
        Bundle meta = new Bundle();
        meta.putString("RECPLAY_APPID", "metaId");
        meta.putInt("RECPLAY_APPKEY", 42);
        // Manifest metadata supplies the app id as a string and the key as an int, which is
        // expected back as the text "42".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        RecPlay.setAppToken(app, "app1", "key1");
        assertTrue(RecPlay.initialize(app, "/sdcard/rec/"));
        // The "/sdcard/" prefix is mapped onto the external storage directory, and the package
        // name is added as a subfolder.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/rec/" + app.getPackageName(), RecPlay.getVideoDir());
        assertEquals("metaId", PreferencesUtils.getString(app, "appId"));
        assertEquals("42", PreferencesUtils.getString(app, "appKey"));
        // With no channel set, the channel id falls back to this value.
        assertEquals("2147483647", PreferencesUtils.getString(app, "channelId"));
        assertEquals("com.ZaldaTo.ui.RecordToolbar", new ConfigUtils(app).getValueWithKeyFromPlugin("recplay_toolbar"));
        // A second initialize succeeds but keeps the first video directory.
        assertTrue(RecPlay.initialize(app, "/elsewhere/"));
        assertTrue(RecPlay.getVideoDir().contains("/rec/"));
        assertTrue(shadowOf(app).hasReceiverForIntent(new android.content.Intent("android.net.conn.CONNECTIVITY_CHANGE")));
        // Against the stub server the authorization check fails and logs this line, which shows
        // start-up has finished.
        awaitLog("check authorizer failed");
        // Errors reported through ACRA end up in the SDK's log file.
        org.acra.ACRA.getErrorReporter().handleSilentException(new IllegalStateException("crash in game"));
        awaitLog("crash in game");
        assertEquals("metaId", server.requests.get("/sdk/authorize").get(0).get("appId"));

        // The quality set before release is expected back after the next initialize.
        RecPlay.Recorder.setVideoQuality("uhd");
        releaseSdk();
        assertFalse(shadowOf(app).hasReceiverForIntent(new android.content.Intent("android.net.conn.CONNECTIVITY_CHANGE")));
        assertEquals(-100, RecPlay.Recorder.isSupported());
        // setChannel while released overwrites the stored channel id.
        RecPlay.setChannel(app, "7", "chkey");
        assertTrue(RecPlay.initialize(app, baseDir));
        assertEquals("uhd", new ConfigUtils(app).getValueFromKeyWithRecord("videoQuality"));
        assertEquals("7", PreferencesUtils.getString(app, "channelId"));
        initializeSdk();
        RecPlay.Recorder.startRecording();
        RecPlay.Recorder.stopRecording();
        // A recording started after this shows the chosen quality in its log line.
        awaitLog("youshixiu_UHD_record");
    }

    @Test
    public void libraryScanAddsNewVideosAndDropsMissingOnes() throws Exception {
        // Registers the fake provider under the MediaStore authority, so the SDK's queries reach
        // it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ScannerShadow.SCANS.clear();
        RecPlay.setAppToken(app, "app1", "key1");
        RecPlay.initialize(app, baseDir);
        // Releasing before the files exist means the next initialize finds both files as new and
        // asks for two scans.
        releaseSdk();
        File a = videoFile("a.mp4");
        File b = videoFile("b.mp4");
        a.getParentFile().mkdirs();
        Files.write(a.toPath(), "first video".getBytes());
        Files.write(b.toPath(), "second video".getBytes());
        RecPlay.initialize(app, baseDir);
        await(new Callable<Boolean>() {
            public Boolean call() { return ScannerShadow.SCANS.size() == 2; }
        });
        // Completing each scan makes the SDK query the fake provider and store the video.
        for (Object[] scan : ScannerShadow.SCANS) {
            ((MediaScannerConnection.OnScanCompletedListener) scan[1]).onScanCompleted((String) scan[0], null);
        }
        assertEquals(2, RecPlay.Sharer.getVideoList().size());
        String id = RecPlay.Sharer.getVideoId(b.getPath());
        assertEquals("b", RecPlay.Sharer.getVideoInfo(id).getVideoName());
        // A freshly scanned video has status 0.
        assertEquals(0, RecPlay.Sharer.getVideoStatus(id));

        // Deleting a file and re-initializing should drop its entry, leaving only b.
        assertTrue(a.delete());
        releaseSdk();
        RecPlay.initialize(app, baseDir);
        await(new Callable<Boolean>() {
            public Boolean call() { return RecPlay.Sharer.getVideoList().size() == 1; }
        });
        assertEquals(b.getPath(), RecPlay.Sharer.getLastVideo().getVideoUrl());
        assertEquals(b.getPath(), RecPlay.Recorder.getLastRecordingFile());
    }

    @Test
    public void syncStoresTheUidAndFillsInTheType() {
        RecPlay.setAppToken(app, "app1", "key1");
        RecPlay.initialize(app, baseDir);
        User user = new User();
        user.setOpenId("player1");
        assertTrue(RecPlay.sync(user));
        assertEquals("cp", user.getType());
        // The stub server saw the filled-in type in the first sync request.
        assertEquals("cp", server.requests.get("/sdk/user_sync").get(0).get("type"));
        String uid = PreferencesUtils.getString(app, "uid");
        assertTrue(uid.startsWith("u"));
        // The login sends a second sync in the background, so the test waits for the server to
        // count two.
        assertTrue(RecPlay.oAuthorLogin("player2", "qq", "nick", "avatar"));
        await(new Callable<Boolean>() {
            public Boolean call() { return server.requests.get("/sdk/user_sync").size() == 2; }
        });
    }

    @Test
    public void initializeRefusesWhatItCannotUse() throws Exception {
        try {
            RecPlay.initialize(null, baseDir);
            fail();
        } catch (RuntimeException e) {
            assertEquals("application not allow null.", e.getMessage());
        }
        RecPlay.setAppToken(app, "app1", "key1");
        // A plain file at baseDir blocks any folder beneath it, so initialize with baseDir + "x/"
        // must fail.
        File blocker = new File(baseDir);
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());
        assertFalse(RecPlay.initialize(app, baseDir + "x/"));
        // An unknown video id gives -1 both after the failed initialize and after a good one.
        assertEquals(-1, RecPlay.Sharer.getVideoStatus("unknown"));
        assertTrue(blocker.delete());
        assertTrue(RecPlay.initialize(app, baseDir));
        assertEquals(-1, RecPlay.Sharer.getVideoStatus("unknown"));
    }
}
