package com.ZaldaTo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest extends SdkHost {

    @Test
    public void initializeCreatesTheVideoDb() {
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
        assertEquals(-100, RecPlay.Recorder.isSupported());
    }
}
