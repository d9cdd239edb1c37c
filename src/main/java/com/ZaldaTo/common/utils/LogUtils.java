/*
 * Each level method logs to logcat under its tag and then passes the line to write. Once setPath
 * has named a folder, write also appends the line to a daily file; while sDir is null, only logcat
 * gets it. The three path fields are shared static state. setPath takes the class lock and write
 * is static synchronized on that same lock, so a line never sees a half-set path and lines from
 * different threads do not interleave in the file.
 */
package com.ZaldaTo.common.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtils {

    private static final String TAG = "RecPlay";

    /**
     * Null turns file output off.
     */
    private static String sDir;
    private static String sPrefix;
    private static String sExt;

    /**
     * After this, every line is also appended to dir/prefix + yyyyMMdd + "." + ext.
     */
    public static void setPath(String dir, String prefix, String ext) {
        synchronized (LogUtils.class) {
            sDir = dir;
            sPrefix = prefix == null ? "" : prefix;
            sExt = ext;
        }
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
        write("V", TAG, msg);
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
        write("W", TAG, msg);
    }

    public static void w(String msg, Throwable t) {
        Log.w(TAG, msg, t);
        // The file gets the message and the stack trace text on the next line, since write takes
        // only strings.
        write("W", TAG, msg + "\n" + getStackTraceString(t));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (sDir == null) {
            return;
        }
        File dir = new File(sDir);
        // If the folder cannot be made, the line stays in logcat only.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        Date now = new Date();
        // One file per calendar day in the default time zone: prefix "rec_" and ext "log" give
        // rec_, the eight-digit day, then .log.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
        FileWriter writer = null;
        try {
            // Opened in append mode and closed after each line, so no file handle stays open
            // between calls.
            writer = new FileWriter(new File(dir, sPrefix + day + "." + sExt), true);
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // Uses Log.w directly, because LogUtils.w would call write again.
            Log.w(TAG, "write log file failed: " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
