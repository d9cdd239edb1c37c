/*
 * Static file helpers with no shared state: making folders, formatting a time into a file name,
 * copying a raw resource into filesDir once, and extracting a zip stream. moveRawFile and
 * unZipFile both move bytes through copy, which reads in 8192-byte chunks until end of stream and
 * leaves closing to its caller.
 */
package com.ZaldaTo.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * @return true when the folder exists afterwards
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // The result of mkdirs is not checked; isDirectory below decides, so a folder made at
            // the same moment by another thread still counts, and an ordinary file at the path
            // gives false.
            dir.mkdirs();
        }
        return dir.isDirectory();
    }

    public static String getTimeFileName(long millis, String pattern) {
        // Locale.US keeps the digits and month names in ASCII whatever the device language; the
        // time zone is the default one.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /**
     * Copies the raw resource to filesDir/fileName only when that file is not there yet, so
     * settings written to the copy later survive the next initialize.
     */
    public static void moveRawFile(Context context, String fileName, int rawId) {
        File target = new File(context.getFilesDir(), fileName);
        if (target.exists()) {
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().openRawResource(rawId);
            out = new FileOutputStream(target);
            copy(in, out);
        } catch (Exception e) {
            LogUtils.e("moveRawFile " + fileName + " failed. " + e.getMessage());
            // Deleting the partial copy matters because the exists check above would otherwise
            // keep the broken file for good.
            target.delete();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Extracts the folders and files of the zip stream under destDir. The stream is closed.
     */
    public static void unZipFile(InputStream inputStream, String destDir) throws IOException {
        File dest = new File(destDir);
        // Fails before reading any entry if the folder is absent and cannot be made.
        if (!dest.exists() && !dest.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        ZipInputStream zis = new ZipInputStream(inputStream);
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Each entry name is resolved under dest, so "img/a.png" lands in
                // destDir/img/a.png.
                File file = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    if (!file.exists() && !file.mkdirs()) {
                        throw new IOException("cannot create " + file);
                    }
                } else {
                    File parent = file.getParentFile();
                    // Parents are made for files too, since a zip need not list a folder entry
                    // before the files in it.
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        throw new IOException("cannot create " + parent);
                    }
                    OutputStream out = new FileOutputStream(file);
                    try {
                        copy(zis, out);
                    } finally {
                        // Each output file is closed before the next entry is read, even when the
                        // copy throws.
                        out.close();
                    }
                }
                zis.closeEntry();
            }
        } finally {
            // Closing the zip stream also closes inputStream.
            zis.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // Flushes but does not close, so copy can write one zip entry at a time while zis stays
        // open.
        out.flush();
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
