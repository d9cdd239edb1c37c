/*
 * Static logging helpers that send every message to android Log under the one GlobalLog tag, at
 * verbose through error level.
 */
package com.brisato.lib.controller;

import android.util.Log;

public final class GlobalLog {

	private static final String TAG = "GlobalLog";

	private GlobalLog() {
	}

	public static void v(String msg) {
		// A null message is logged as the text null.
		Log.v(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
