/*
 * Downloads one URL over a single GET into a temporary file, then either renames it into place or
 * deletes it depending on an MD5 check. run() reports each step through the inherited changeState:
 * 100 on start, 101 once connected, 102 when the whole percent grows, then 103 on success, -3 on a
 * hash mismatch or -2 on an I/O error. stopTask() can be called from another thread. It clears the
 * volatile isRun flag so the copy loop exits, and the inherited state lock then stops any further
 * reports. getBundle() exposes every progress field for callers.
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url on one thread into filePath + ".temp", checks its MD5 against verifyCode and
 * renames it to filePath.
 */
public class DownloadFileTask extends NetworkTask {

	public String filePath;
	public String verifyCode;
	public long totalSize;
	public long copySize;
	public int percent;
	/** KB/s */
	public int downloadSpeed;
	File mDownloadFile;
	volatile boolean isRun;
	volatile boolean isReqStop;

	/**
	 * downloadedSize only seeds copySize; run() sets copySize back to 0 and rewrites the file from
	 * its first byte.
	 */
	public DownloadFileTask(int taskId, String url, String fullFilePath, String md5,
			long downloadedSize, String token) {
		super(taskId, url, token);
		this.filePath = fullFilePath;
		this.verifyCode = md5;
		this.copySize = downloadedSize;
	}

	/**
	 * Shares the same File object as src and copies its run and stop flags, so a copy of a stopped
	 * task will not run either.
	 */
	public DownloadFileTask(DownloadFileTask src) {
		super(src);
		this.filePath = src.filePath;
		this.verifyCode = src.verifyCode;
		this.totalSize = src.totalSize;
		this.copySize = src.copySize;
		this.percent = src.percent;
		this.downloadSpeed = src.downloadSpeed;
		this.mDownloadFile = src.mDownloadFile;
		this.isRun = src.isRun;
		this.isReqStop = src.isReqStop;
	}

	/** The temporary file filePath + ".temp", with its folders; null when it can't be made. */
	File createSDFileIncludeDir() {
		// An existing temp file is reused rather than recreated; run() empties it before writing.
		if (filePath == null) {
			return null;
		}
		File file = new File(filePath + ".temp");
		File dir = file.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			GlobalLog.e("Can't create dir: " + dir.getAbsolutePath());
			return null;
		}
		try {
			if (!file.exists() && !file.createNewFile()) {
				return null;
			}
		} catch (IOException e) {
			GlobalLog.e("Can't create file: " + file.getAbsolutePath() + " " + e);
			return null;
		}
		chmod777(file);
		return file;
	}

	/**
	 * Grants read, write and execute to every user, since ownerOnly is false; the boolean results
	 * are ignored.
	 */
	static void chmod777(File file) {
		if (file == null) {
			return;
		}
		file.setReadable(true, false);
		file.setWritable(true, false);
		file.setExecutable(true, false);
	}

	@Override
	public void run() {
		// Once stopTask has been called the task never starts again, and nothing is reported.
		if (isReqStop) {
			GlobalLog.w("HAS REQ STOP");
			return;
		}
		isRun = true;
		// changeState returns false when the state is already 0 (stopped), so the run ends before
		// any connection is opened.
		if (!changeState(100)) {
			isRun = false;
			return;
		}
		HttpURLConnection conn = null;
		InputStream in = null;
		RandomAccessFile raf = null;
		try {
			if (mDownloadFile == null) {
				mDownloadFile = createSDFileIncludeDir();
			}
			if (mDownloadFile == null) {
				changeState(-2);
				return;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			// This is -1 when the server sends no length; percent and the length check below are
			// then skipped.
			totalSize = conn.getContentLengthLong();
			in = conn.getInputStream();
			raf = new RandomAccessFile(mDownloadFile, "rw");
			// No Range header is sent, so any earlier partial content is cut off and copySize
			// restarts at 0 to match.
			raf.setLength(0);
			copySize = 0;
			if (!changeState(101)) {
				return;
			}

			byte[] buf = new byte[8192];
			int len;
			int lastPercent = percent;
			long t1 = System.currentTimeMillis();
			// isRun is checked before each read, so a stopTask from another thread ends the loop
			// after the chunk in progress.
			while (isRun && (len = in.read(buf)) != -1) {
				raf.write(buf, 0, len);
				copySize += len;
				long usedTime = (System.currentTimeMillis() - t1) / 1000;
				if (usedTime == 0) {
					usedTime = 1;
				}
				// Average speed since the start, in whole seconds. For example, 2,097,152 bytes
				// after 2 s gives 2097152 / 2 / 1024 = 1024 KB/s. Under one second counts as one
				// second, which avoids dividing by zero.
				downloadSpeed = (int) (copySize / usedTime / 1024);
				if (totalSize > 0) {
					// The multiplication is done in long. For example, 512,000 of 2,048,000 bytes
					// gives 51,200,000 / 2,048,000 = 25.
					percent = (int) (copySize * 100 / totalSize);
				}
				// Reports only when the whole percent rises, not on every 8 KB chunk.
				if (percent > lastPercent) {
					lastPercent = percent;
					if (!changeState(102)) {
						return;
					}
				}
			}
			// A stopped task returns with no further state; stopTask has already reported 0.
			if (!isRun) {
				return;
			}
			// Guards against a connection that closes early but ends with a normal -1 read.
			if (totalSize > 0 && copySize < totalSize) {
				throw new IOException("stream ended at " + copySize + " of " + totalSize);
			}
			raf.close();
			raf = null;

			// verify file hash, as MultiThreadDownloadTask does
			String md5 = FileHashUtil.computeHash(mDownloadFile);
			// The hash check counts as passed when either hash is null or three characters or
			// shorter, and otherwise only when the two strings are equal.
			if (md5 == null || verifyCode == null
					|| verifyCode.length() <= 3 || md5.length() <= 3
					|| TextUtils.equals(verifyCode, md5)) {
				GlobalLog.i("DOWNLOAD PASS VERIFY");
				File f = new File(filePath);
				if (!mDownloadFile.renameTo(f)) {
					throw new IOException("rename failed: " + f.getAbsolutePath());
				}
				chmod777(f);
				percent = 100;
				changeState(103);
			} else {
				GlobalLog.e("DOWNLOAD NO PASS VERIFY: NET->" + verifyCode + " CUR->" + md5);
				// The temp file is removed, so the next run starts from nothing.
				mDownloadFile.delete();
				copySize = 0;
				changeState(-3);
			}
		} catch (IOException e) {
			// Any I/O error, including a non-200 reply or a failed rename, ends in state -2; the
			// finally block still closes everything and clears isRun.
			GlobalLog.e("DOWNLOAD FAILED: " + token + " " + e);
			changeState(-2);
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
			isRun = false;
		}
	}

	@Override
	public void stopTask() {
		// isReqStop is set first so that a run() that has not started yet bails out at its first
		// check.
		isReqStop = true;
		isRun = false;
		super.stopTask();
	}

	@Override
	public Bundle getBundle() {
		// Adds the download fields to the keys the parent already puts in the bundle.
		Bundle bundle = super.getBundle();
		bundle.putString("file_path", filePath);
		bundle.putString("verify_code", verifyCode);
		bundle.putLong("total_size", totalSize);
		bundle.putLong("copy_size", copySize);
		bundle.putInt("percent", percent);
		bundle.putInt("download_speed", downloadSpeed);
		bundle.putBoolean("is_run", isRun);
		bundle.putBoolean("is_req_stop", isReqStop);
		return bundle;
	}
}
