// Stand-in for the SDK's web API and the upload server, which cannot be had. Tests and the example
// only: it listens on 127.0.0.1 (a free port), answers the requests the SDK makes and keeps what
// it received in public fields, which the tests steer and read.
package com.ZaldaTo.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    public volatile int hwSupport = 1; // hw_support of /version/new_whitelist
    public volatile boolean issueBadTokens; // upload tokens handed out then are refused
    // form (or multipart text) fields of every request, by path without the query, in arrival order
    public final Map<String, List<Map<String, String>>> requests = new ConcurrentHashMap<String, List<Map<String, String>>>();
    public final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    public final AtomicInteger mkblkCount = new AtomicInteger();
    public final AtomicInteger mkfileCount = new AtomicInteger();
    // status codes answered by the next mkfile calls, one per call, before anything else
    public final Queue<Integer> mkfileFailures = new ConcurrentLinkedQueue<Integer>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>(); // by key (the video id)
    public final Map<String, String> savedVideoData = new ConcurrentHashMap<String, String>(); // the last one
    public final List<String> savedFileParts = Collections.synchronizedList(new ArrayList<String>()); // part names

    private final Map<String, ByteArrayOutputStream> mBlocks = new ConcurrentHashMap<String, ByteArrayOutputStream>();
    private final AtomicInteger mCounter = new AtomicInteger();
    private final Gson mGson = new Gson();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    public ApiServer start() {
        try {
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    dispatch(ex);
                } catch (Exception e) {
                    error(ex, 500, e.toString());
                } finally {
                    ex.close();
                }
            }
        });
        mServer.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/version/new_whitelist")) {
            replyResult(ex, 0, "ok", map("hw_support", hwSupport, "devicename", form(path, body).get("devicename")));
        } else if (path.equals("/sdk/authorize")) {
            form(path, body);
            replyResult(ex, 403, "app not authorized", null);
        } else if (path.equals("/sdk/user_sync")) {
            String openId = form(path, body).get("openId");
            byte[] id = openId == null ? new byte[0] : openId.getBytes(StandardCharsets.UTF_8);
            replyResult(ex, 0, null, map("uid", "u" + md5(id).substring(0, 8)));
        } else if (path.equals("/v2_video/get_upload_token")) {
            String md5key = form(path, body).get("md5key");
            String token = "tk-" + md5key + "-" + mCounter.incrementAndGet();
            if (!issueBadTokens) issuedTokens.add(token);
            replyResult(ex, 0, null, map("token", token, "share_url", url() + "/v/" + md5key));
        } else if (path.startsWith("/mkblk/") || path.startsWith("/bput/")) {
            chunk(ex, path, body);
        } else if (path.startsWith("/mkfile/")) {
            mkfile(ex, path, body);
        } else if (path.equals("/v2_video/save_video_data")) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = type != null && type.startsWith("multipart/form-data")
                    ? multipart(type, body) : form(body);
            record(path, fields);
            savedVideoData.clear();
            savedVideoData.putAll(fields);
            replyResult(ex, 0, null, null);
        } else {
            error(ex, 404, "not found");
        }
    }

    private void chunk(HttpExchange ex, String path, byte[] body) throws IOException {
        if (!authorized(ex)) { error(ex, 401, "bad token"); return; }
        String ctx;
        ByteArrayOutputStream block;
        if (path.startsWith("/mkblk/")) {
            mkblkCount.incrementAndGet();
            ctx = "c" + mCounter.incrementAndGet();
            block = new ByteArrayOutputStream();
            mBlocks.put(ctx, block);
        } else {
            // This stub reads only the ctx after /bput/ and appends the body to that block,
            // ignoring any offset segment that follows it; the resumable upload service the path
            // imitates expects the chunk's offset there, after the ctx.
            ctx = path.split("/")[2];
            block = mBlocks.get(ctx);
            if (block == null) { error(ex, 400, "unknown ctx"); return; }
        }
        int offset;
        synchronized (block) {
            block.write(body);
            offset = block.size();
        }
        reply(ex, 200, mGson.toJson(map("ctx", ctx, "offset", offset, "host", url())));
    }

    // /mkfile/<size>/key/<urlsafe base64 key>[/<name>/<urlsafe base64 value>...], body "ctx1,ctx2,..."
    private void mkfile(HttpExchange ex, String path, byte[] body) throws IOException {
        mkfileCount.incrementAndGet();
        Integer failure = mkfileFailures.poll();
        if (failure != null) { error(ex, failure, "failure " + failure); return; }
        if (!authorized(ex)) { error(ex, 401, "bad token"); return; }
        String[] parts = path.split("/");
        String key = null;
        for (int i = 3; i + 1 < parts.length; i += 2) {
            if (parts[i].equals("key")) key = new String(Base64.getUrlDecoder().decode(parts[i + 1]), StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
            ByteArrayOutputStream block = mBlocks.get(ctx.trim());
            if (block == null) { error(ex, 400, "unknown ctx"); return; }
            synchronized (block) {
                block.writeTo(joined);
            }
        }
        if (key == null || joined.size() != Long.parseLong(parts[2])) {
            error(ex, 400, "no key or size mismatch");
            return;
        }
        byte[] data = joined.toByteArray();
        files.put(key, data);
        // The hash here is the plain hex MD5 of the joined bytes, unlike the upload service, which
        // answers with its own etag hash of the file rather than an MD5.
        reply(ex, 200, mGson.toJson(map("hash", md5(data), "key", key, "persistentId", "p-" + key)));
    }

    private boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("UpToken ") && issuedTokens.contains(auth.substring(8).trim());
    }

    private Map<String, String> form(String path, byte[] body) throws IOException {
        Map<String, String> fields = form(body);
        record(path, fields);
        return fields;
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return fields;
    }

    private void record(String path, Map<String, String> fields) {
        requests.putIfAbsent(path, Collections.synchronizedList(new ArrayList<Map<String, String>>()));
        requests.get(path).add(fields);
    }

    // Text parts by name; file parts are only noted in savedFileParts. ISO-8859-1 keeps bytes as chars.
    private Map<String, String> multipart(String type, byte[] body) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            Matcher m = Pattern.compile("(?i)content-disposition:[^\r\n]*?[; ]name=\"([^\"]*)\"").matcher(headers);
            if (!m.find()) continue;
            String value = part.substring(headersEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            if (headers.contains("filename=")) {
                savedFileParts.add(m.group(1));
            } else {
                fields.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private void replyResult(HttpExchange ex, int code, String msg, Object data) throws IOException {
        Map<String, Object> ret = map("result_code", code, "msg", msg, "result_data", data);
        ret.values().removeAll(Collections.singleton(null));
        reply(ex, 200, mGson.toJson(ret));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private void error(HttpExchange ex, int status, String msg) throws IOException {
        reply(ex, status, mGson.toJson(map("error", msg)));
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
