/*
 * Computes the MD5 of a file's contents as lower-case hex text, reading it in 8 KB chunks. Any
 * read failure, or a missing algorithm, is logged and gives null.
 */
package com.brisato.lib.utils;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileHashUtil {

	private FileHashUtil() {
	}

	/** Lower-case hex MD5 of the file, null when it can't be read. */
	public static String computeHash(File file) {
		// A missing path or a directory gives null without any logging.
		if (file == null || !file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// The & 0xff turns a signed byte into 0–255, so -1 prints as "ff" and not as a
				// negative value; the 16 MD5 bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (IOException e) {
			GlobalLog.e("computeHash failed: " + e);
			return null;
		} catch (NoSuchAlgorithmException e) {
			GlobalLog.e("computeHash failed: " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
}
