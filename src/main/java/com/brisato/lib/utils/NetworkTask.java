/*
 * Runs one HTTP POST of URL-encoded form fields and stores the reply text in result. Every state
 * change goes through changeState, which checks against a stop and sets the new state under a
 * private lock. It then calls the manager outside the lock. This lets stopTask(), called from
 * another thread, end a run: once the state is 0, later changeState calls report nothing and
 * return false. Subclasses such as DownloadFileTask reuse changeState, sendMessage and getBundle.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

import com.brisato.lib.controller.GlobalLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form POST run by NetworkTaskManager. States: 100 started, 101 connected, 102 progress,
 * 103 done, 0 stopped, -2 failed, -3 verify failed (downloads). Every change goes to the manager.
 */
public class NetworkTask implements Runnable {

	/** Waiting to run; any other value is set by run() or stopTask(). */
	static final int STATE_WAITING = 1;

	public int taskId;
	public String token;
	public String url;
	/**
	 * volatile because run(), stopTask() and readers such as getBundle may be on different
	 * threads.
	 */
	public volatile int state = STATE_WAITING;
	public boolean isBelongsContinQueue;
	/** The reply text of the last run. */
	public String result;
	NetworkTaskManager manager;
	/**
	 * LinkedHashMap keeps insertion order, so fields appear in the body in the order addPara was
	 * called; adding a key again replaces its value in place.
	 */
	Map<String, String> paras = new LinkedHashMap<String, String>();

	private final Object mStateLock = new Object();

	public NetworkTask(int taskId, String url, String token) {
		this.taskId = taskId;
		this.url = url;
		this.token = token;
	}

	/**
	 * The parameter map is copied, but manager is shared with src.
	 */
	public NetworkTask(NetworkTask src) {
		this.taskId = src.taskId;
		this.token = src.token;
		this.url = src.url;
		this.state = src.state;
		this.isBelongsContinQueue = src.isBelongsContinQueue;
		this.result = src.result;
		this.manager = src.manager;
		this.paras = new LinkedHashMap<String, String>(src.paras);
	}

	public void addPara(String key, String value) {
		paras.put(key, value);
	}

	public void setManager(NetworkTaskManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		if (!changeState(100)) {
			return;
		}
		HttpURLConnection conn = null;
		// Starts as failed, so an exception or any non-200 reply ends in -2; only HTTP 200 gives
		// 103.
		int newState = -2;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			byte[] body = encodeParas().getBytes("UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int code = conn.getResponseCode();
			// For 4xx and 5xx replies the error body is read instead; readText gives null when no
			// stream is available.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			result = readText(in);
			if (code == HttpURLConnection.HTTP_OK) {
				newState = 103;
			} else {
				GlobalLog.e("TASK " + taskId + " HTTP " + code);
			}
		} catch (IOException e) {
			GlobalLog.e("TASK " + taskId + " FAILED: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Called after disconnect; a task stopped meanwhile ends silently.
		changeState(newState);
	}

	/**
	 * Sets the state and reports it, unless the task has been stopped meanwhile: then nothing
	 * more is reported and false is returned.
	 */
	boolean changeState(int newState) {
		// The check and the write happen under the same lock as stopTask, so a stop cannot be
		// overwritten by a late state. sendMessage runs outside the lock, so the manager's
		// callback does not hold it.
		synchronized (mStateLock) {
			if (state == 0) {
				return false;
			}
			state = newState;
		}
		sendMessage();
		return true;
	}

	protected void sendMessage() {
		if (manager != null) {
			manager.onTaskStateChanged(taskId, this);
		}
	}

	/**
	 * Reports 0 on every call, even when the task is already stopped or has finished.
	 */
	public void stopTask() {
		synchronized (mStateLock) {
			state = 0;
		}
		sendMessage();
	}

	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		bundle.putInt("taskId", taskId);
		bundle.putString("token", token);
		bundle.putString("url", url);
		bundle.putInt("state", state);
		return bundle;
	}

	/**
	 * For example, {a="x y", b=null} encodes as "a=x+y&b=": URLEncoder turns spaces into '+', and
	 * a null value leaves an empty value after '='.
	 */
	private String encodeParas() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : paras.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
			if (e.getValue() != null) {
				sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	/**
	 * Decodes the whole reply as UTF-8 and always closes the stream, even when reading fails.
	 */
	private static String readText(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			return bos.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{id=" + taskId + ", token=" + token
				+ ", state=" + state + "}";
	}
}
