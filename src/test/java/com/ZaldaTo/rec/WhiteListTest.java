/*
 * Checks that Recorder.isSupported downloads the whitelist even after the whole config folder has
 * been deleted, and that getNetConfig returns a long cached value in full.
 */
package com.ZaldaTo.rec;

import static org.junit.Assert.assertEquals;

import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.core.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WhiteListTest extends SdkHost {
    @Test
    public void whitelistIsDownloadedIntoAMissingFolderAndReadWhole() throws Exception {
        initializeSdk();
        File dir = new File(Recorder.getConfigPath()).getParentFile();
        final File cache = new File(dir, "white_list_download");
        // Sorting the paths in reverse puts children before their parents, so each folder is
        // already empty when it is deleted.
        Files.walk(dir.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        RecPlay.Recorder.isSupported();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return cache.length() > 0;
            }
        });
        char[] list = new char[1500];
        Arrays.fill(list, 'm');
        // A 1500-character value replaces the downloaded file and must come back whole.
        Files.write(cache.toPath(), new String(list).getBytes());
        assertEquals(new String(list), Recorder.getNetConfig("20101", "m"));
    }
}
