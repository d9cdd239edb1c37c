package com.brisato.lib.utils;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the bytes start..end of url into file at the same offset. A failed run can be
 * executed again and continues after the bytes already written.
 */
public class BlockDownloadTask implements Runnable {

	int id;
	long totalSize;
	String url;
	File file;
	long start;
	long end;
	volatile long downloadedBytes;
	volatile boolean completed;
	volatile boolean failed;
	int retryCount = 3;

	private volatile boolean mStopped;
	private volatile HttpURLConnection mConnection;

	public BlockDownloadTask(int id, long totalSize, String url, File file, long start, long end) {
		this.id = id;
		this.totalSize = totalSize;
		this.url = url;
		this.file = file;
		this.start = start;
		this.end = end;
	}

	@Override
	public void run() {
		if (mStopped || completed) {
			return;
		}
		long from = start + downloadedBytes;
		// The last block's end may be totalSize itself, one past the last byte.
		long last = Math.min(end, totalSize - 1);
		if (from > last) {
			completed = true;
			return;
		}
		HttpURLConnection conn = null;
		InputStream in = null;
		RandomAccessFile raf = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			mConnection = conn;
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Range", "bytes=" + from + "-" + last);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_PARTIAL
					&& !(code == HttpURLConnection.HTTP_OK && from == 0)) {
				throw new IOException("HTTP " + code);
			}
			in = conn.getInputStream();
			raf = new RandomAccessFile(file, "rw");
			raf.seek(from);
			long remaining = last - from + 1;
			byte[] buf = new byte[8192];
			while (!mStopped && remaining > 0) {
				int len = in.read(buf, 0, (int) Math.min(buf.length, remaining));
				if (len == -1) {
					throw new IOException("stream ended with " + remaining + " bytes left");
				}
				raf.write(buf, 0, len);
				downloadedBytes += len;
				remaining -= len;
			}
			if (!mStopped) {
				completed = true;
			}
		} catch (IOException e) {
			if (!mStopped) {
				GlobalLog.e("BLOCK " + id + " FAILED at " + downloadedBytes + ": " + e);
				failed = true;
			}
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
			mConnection = null;
		}
	}

	/** Stops the download and breaks a blocked read by closing the connection. */
	public void stopTask() {
		mStopped = true;
		HttpURLConnection conn = mConnection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	/** Stops the download after the current read; the block is not marked failed. */
	public void pause() {
		mStopped = true;
	}
}
