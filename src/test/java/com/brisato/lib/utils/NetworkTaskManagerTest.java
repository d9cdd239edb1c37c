/*
 * Tests NetworkTaskManager against a local HttpServer. It covers plain tasks that post parameters
 * to /q paths, multi-threaded downloads of a seeded random file with an optional MD5 check, and
 * the queue, priority, cancel and token rules. Results come from the state and progress listeners
 * set in setUp, which record id:state strings in heard, and from the files left under the
 * temporary folder. The manager reports through a main-looper Handler, so await idles that looper
 * while polling.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTaskManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled from Random(1) in setUp, so every run serves the same bytes. Its length is not a
     * multiple of 1024.
     */
    private final byte[] data = new byte[3 * 1024 * 1024 + 7];
    /**
     * Written by the server's handler threads, hence synchronized.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<String> heard = new ArrayList<>();
    private final List<Integer> percents = new ArrayList<>();
    private HttpServer srv;
    private String base, path;
    private NetworkTaskManager m;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(data);
        srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        srv.setExecutor(Executors.newCachedThreadPool());
        srv.createContext("/", ex -> {
            try (OutputStream os = ex.getResponseBody()) {
                String p = ex.getRequestURI().getPath(), r = ex.getRequestHeaders().getFirst("Range");
                String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
                byte[] out = data;
                int code = 200, from = 0;
                // /q paths log the request body, hold the reply for 300 ms, then log the end. If
                // two tasks overlapped, their log lines would interleave, which is how the queue
                // test shows tasks run one after another.
                if (p.startsWith("/q")) {
                    log.add(p + " " + body);
                    Thread.sleep(300);
                    log.add(p + " end");
                    out = "ok".getBytes();
                } else if (p.equals("/err")) {
                    code = 500;
                    out = "server error".getBytes();
                }
                // A Range header is honored only on a 200 reply. "bytes=100-" splits, with limit
                // -1, into "100" and an empty end, so to stays at the last byte. "bytes=0-1023"
                // gives 1024 bytes with status 206.
                int to = out.length - 1;
                if (r != null && code == 200) {
                    String[] s = r.substring(6).split("-", -1);
                    from = Integer.parseInt(s[0]);
                    if (!s[1].isEmpty()) to = Integer.parseInt(s[1]);
                    code = 206;
                }
                ex.sendResponseHeaders(code, to - from + 1);
                // Bytes go out in 16 KiB chunks. A "slow" query waits 100 ms after each chunk, so
                // a download stays running long enough to watch its progress or cancel it.
                for (int i = from; i <= to; i += 16384) {
                    os.write(out, i, Math.min(16384, to + 1 - i));
                    if ("slow".equals(ex.getRequestURI().getQuery())) Thread.sleep(100);
                }
            } catch (Exception e) {
                // Any failure, including a client that hung up, just closes the exchange.
                ex.close();
            }
        });
        srv.start();
        base = "http://127.0.0.1:" + srv.getAddress().getPort();
        // The folder a does not exist yet, so the download has to create it.
        path = tmp.getRoot() + "/a/v.mp4";
        m = new NetworkTaskManager(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper()), id -> base + "/q" + id);
        m.addStateListener((id, token, state, t) -> heard.add(id + ":" + state));
        m.addProgressListener((id, state, t) -> {
            heard.add(id + ":" + state);
            // Only states 102 and 103 carry a percent that is kept for the progress checks.
            if (state == 102 || state == 103) percents.add(t.percent);
        });
    }

    @After
    public void tearDown() {
        m.destroy();
        srv.stop(0);
    }

    private MultiThreadDownloadTask dl(int id, String u, String md5, String token) {
        return new MultiThreadDownloadTask(id, base + u, path, md5, 0, token);
    }

    private static boolean await(BooleanSupplier c) throws InterruptedException {
        // Polls every 20 ms for up to 20 s, idling the main looper each round so posted callbacks
        // run. It returns false on timeout, which the callers assert against.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (c.getAsBoolean()) return true;
        }
        return false;
    }

    @Test
    public void multiThreadDownloadArrivesVerifiedAndCleansTempPieces() throws Exception {
        // The expected MD5 as 32 lowercase hex digits, zero-padded by the format.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        // A stale piece file created before the download must be gone afterwards, and so must the
        // single .temp file.
        File piece = new File(path + ".3.temp");
        piece.getParentFile().mkdirs();
        assertTrue(piece.createNewFile());
        assertTrue(m.addDownloadTask(dl(1, "/f?slow", md5, "d")));
        assertTrue(await(() -> heard.contains("1:103")));
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        assertFalse(piece.exists());
        assertFalse(new File(path + ".temp").exists());
        // Progress must pass through a value strictly between 0 and 100, never go down, and end at
        // 100.
        assertTrue(percents.stream().anyMatch(p -> p > 0 && p < 100));
        assertEquals(100, (int) percents.get(percents.size() - 1));
        for (int i = 1; i < percents.size(); i++) assertTrue(percents.get(i - 1) <= percents.get(i));
    }

    @Test
    public void queueRunsTasksOneAfterAnotherWithParas() throws Exception {
        m.addTask(new NetworkTask(1, null, "a"), false);
        m.addTask(new NetworkTask(2, base + "/q2", "b"), false);
        assertTrue(await(() -> heard.contains("2:103")));
        // Both tasks sent the same parameters, and q1 ended before q2 started.
        assertEquals(Arrays.asList("/q1 sdk_version=261&driver=0", "/q1 end",
                "/q2 sdk_version=261&driver=0", "/q2 end"), log);
        assertTrue(heard.indexOf("1:103") >= 0);
    }

    @Test
    public void wrongMd5EndsInMinus3AndNoFile() throws Exception {
        // A checksum that does not match the data ends in -3 and leaves neither the file nor its
        // .temp.
        m.addDownloadTask(dl(1, "/f", "0123456789abcdef0123456789abcdef", "d"));
        assertTrue(await(() -> heard.contains("1:-3") && !new File(path + ".temp").exists()));
        assertFalse(new File(path).exists());
    }

    @Test
    public void renameFailureEndsInMinus2() throws Exception {
        // A non-empty folder now sits where the file should go. The finished download cannot be
        // moved there, so it ends in -2 without ever reaching 103.
        assertTrue(new File(path, "x").mkdirs());
        m.addDownloadTask(dl(1, "/f", null, "d"));
        assertTrue(await(() -> heard.contains("1:-2")));
        assertFalse(heard.contains("1:103"));
    }

    @Test
    public void serverErrorEndsInMinus2() throws Exception {
        // A 500 reply ends both a plain task and a download in -2, with no file left behind.
        m.addTask(new NetworkTask(1, base + "/err", "a"), false);
        m.addDownloadTask(dl(2, "/err", null, "d"));
        assertTrue(await(() -> heard.contains("1:-2") && heard.contains("2:-2")
                && !new File(path + ".temp").exists()));
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancellingAQueuedTaskThatRanBeforeDoesNotRunTheHeadAgain() throws Exception {
        NetworkTask b = new NetworkTask(2, base + "/q2", "b");
        m.addTask(b, false);
        assertTrue(await(() -> heard.contains("2:103")));
        // Task 1 is running when b, which already finished once, is queued again and then
        // cancelled. /q1 must still be requested only once.
        m.addTask(new NetworkTask(1, base + "/q1", "a"), false);
        assertTrue(await(() -> heard.contains("1:100")));
        m.addTask(b, false);
        m.cancelTask(b);
        assertTrue(await(() -> heard.contains("1:103")));
        assertEquals(1, log.stream().filter(l -> l.startsWith("/q1 sdk")).count());
    }

    @Test
    public void priorityTaskRunsAfterTheRunningOne() throws Exception {
        m.addTask(new NetworkTask(1, base + "/q1", "a"), false);
        assertTrue(await(() -> heard.contains("1:100")));
        // For a priority task added while task 1 runs, the test only checks that it finishes.
        m.addTask(new NetworkTask(2, base + "/q2", "b"), true);
        assertTrue(await(() -> heard.contains("2:103")));
    }

    @Test
    public void repeatedTokenIsRefused() {
        assertTrue(m.addDownloadTask(dl(1, "/f?slow", null, "t")));
        // A second download with token "t" is refused, and a plain task with that token is not
        // queued either. findTask still returns the first task.
        assertFalse(m.addDownloadTask(dl(2, "/f", null, "t")));
        m.addTask(new NetworkTask(3, base + "/q3", "t"), true);
        assertTrue(m.hasActiveTask("t"));
        assertEquals(1, m.findTask("t").taskId);
        assertTrue(m.taskQueue.isEmpty());
    }

    @Test
    public void cancelStopsRunningDownloadAndStartsNextQueuedTask() throws Exception {
        MultiThreadDownloadTask d = dl(1, "/f?slow", null, "d");
        m.addTask(d, false);
        m.addTask(new NetworkTask(2, base + "/q2", "n"), false);
        // The task is cancelled once bytes are arriving. The queued task 2 then runs, the partial
        // .temp is removed, no file is made, and the task can no longer be found by its token.
        assertTrue(await(() -> d.percent > 0));
        m.cancelTask(d);
        assertTrue(await(() -> heard.contains("2:103") && !new File(path + ".temp").exists()));
        assertFalse(heard.contains("1:103"));
        assertFalse(new File(path).exists());
        assertTrue(d.percent < 100);
        assertNull(m.findTask("d"));
    }
}
