/*
 * Drives the SDK's static RecPlay entry points under Robolectric and checks what they show in the
 * game's UI and what they send to Unity. Unity is reached through UnityPlayer.MESSAGES during
 * recording and during a refused upload, and metadata is passed in as JSON. On screen, the tests
 * check the REC/STOP toolbar button and the video list dialog. Each test that needs the SDK calls
 * initializeSdk from SdkHost first, and the last test checks that nothing appears before that
 * call. Views and upload results come after the calls return, so the tests idle the main looper or
 * poll with await.
 */
package com.ZaldaTo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.ZaldaTo.share.ShareManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UnityAndUiTest extends SdkHost {

    /**
     * Calls a static one-argument method by reflection, as Unity would. getDeclaredMethod only
     * finds methods declared on c itself, and setAccessible lets non-public ones be called.
     */
    private static Object callFromUnity(Class<?> c, String name, Class<?> type, Object arg) throws Exception {
        Method m = c.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    /**
     * Writes each message as the object, a dot, then the method and its argument with no
     * separator, one per line. An onRecordingStarted call to RecPlayPrefab with an empty argument
     * becomes "RecPlayPrefab.onRecordingStarted". The walk holds the list's lock because the list
     * is static and shared with the code that posts to it.
     */
    private String unityMessages() {
        StringBuilder sb = new StringBuilder();
        synchronized (UnityPlayer.MESSAGES) {
            for (String[] m : UnityPlayer.MESSAGES) {
                sb.append(m[0]).append('.').append(m[1]).append(m[2]).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * The toolbar is expected to be the last child of the content view. With no children,
     * getChildAt(-1) gives null, so both an empty view and a non-Button child yield null, which
     * the last test relies on.
     */
    private Button toolbarButton(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        Object last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof Button ? (Button) last : null;
    }

    /**
     * Polls through SdkHost's await until the sharer reports the given status for the id, because
     * publishing completes after publishVideo has returned.
     */
    private void awaitStatus(final String id, final int status) {
        await(new Callable<Boolean>() {
            public Boolean call() { return RecPlay.Sharer.getVideoStatus(id) == status; }
        });
    }

    @Test
    public void unityHearsRecordingAndUploadEvents() throws Exception {
        // MESSAGES is static and outlives each test, so it is emptied before anything is recorded.
        UnityPlayer.MESSAGES.clear();
        callFromUnity(RecPlay.class, "setUnityRecordingDelegate", boolean.class, true);
        initializeSdk();
        RecPlay.Recorder.startRecording();
        RecPlay.Recorder.stopRecording();
        // startsWith leaves room for messages that follow the two recording callbacks.
        assertTrue(unityMessages().startsWith("RecPlayPrefab.onRecordingStarted\nRecPlayPrefab.onRecordingStopped\n"));

        // While the server hands out refused tokens, the upload is expected to fail, and Unity to
        // get onUploadFailed with a JSON payload whose errCode is 401.
        server.issueBadTokens = true;
        String id = RecPlay.Sharer.publishVideo(RecPlay.Recorder.getLastRecordingFile(), "t", "d");
        awaitStatus(id, ShareManager.SHARE_FAILED);
        assertTrue(unityMessages(), unityMessages().contains("RecPlayPrefab.onUploadFailed{\"errCode\":401,\"errMsg\":"));

        // The JSON number 3 is expected back as the Double 3.0, so the private mMetadata map, read
        // here by reflection, holds JSON numbers as doubles.
        callFromUnity(RecPlay.Recorder.class, "setMetadatasByUnity", String.class, "{\"level\":3,\"map\":\"cave\"}");
        Field metadata = RecordManager.class.getDeclaredField("mMetadata");
        metadata.setAccessible(true);
        Map<?, ?> map = (Map<?, ?>) metadata.get(RecordManager.getInstance(app));
        assertEquals(3.0, map.get("level"));
        assertEquals("cave", map.get("map"));
    }

    @Test
    public void toolbarButtonStartsAndStopsRecording() {
        initializeSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecPlay.showToolBar(activity);
        // The button is looked up only after the view work posted to the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        Button button = toolbarButton(activity);
        assertEquals("REC", button.getText().toString());
        button.performClick();
        assertTrue(RecPlay.Recorder.isRecording());
        assertEquals("STOP", button.getText().toString());
        button.performClick();
        assertFalse(RecPlay.Recorder.isRecording());
        assertEquals("REC", button.getText().toString());
        // Stopping a recording is expected to add exactly one entry to the video list.
        assertEquals(1, RecPlay.Sharer.getVideoList().size());
    }

    @Test
    public void showUiListsTheVideosAndPublishesTheChosenOne() throws Exception {
        initializeSdk();
        RecPlay.Recorder.startRecording();
        RecPlay.Recorder.stopRecording();
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        RecPlay.showUI(game.get(), 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        // The only video is listed with the suffix " - not shared" because it has not been
        // published yet.
        assertTrue(dialog.getListView().getAdapter().getItem(0).toString().endsWith(" - not shared"));
        // Pausing the game activity is expected to hide the dialog, and resuming it to show the
        // dialog again.
        game.pause();
        assertFalse(dialog.isShowing());
        game.resume();
        assertTrue(dialog.isShowing());
        // Choosing the item publishes that video, and the test waits until its status reaches
        // SHARE_SHARED.
        shadowOf(dialog).clickOnItem(0);
        awaitStatus(RecPlay.Sharer.getVideoList().get(0).getVideoId(), ShareManager.SHARE_SHARED);
    }

    @Test
    public void nothingShowsBeforeInitializeOrWhenTheGameTurnedTheToolbarOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecPlay.showToolBar(activity);
        RecPlay.showUI(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(toolbarButton(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        initializeSdk();
        // After initialization, switching the record toolbar off makes showToolBar add no button.
        RecPlay.showRecordToolbar(app, false);
        RecPlay.showToolBar(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(toolbarButton(activity));
    }
}
