/*
 * Static device checks and video-file helpers the SDK uses; no state is kept between calls. The
 * checks cover mounted external storage, API level, an active connection, a granted permission and
 * free space in MB. For videos it reads the duration from the file's metadata and makes a JPEG
 * thumbnail beside the file. getVideoThumbnail reuses an existing jpg, createVideoThumbnail(path,
 * true) always redraws it, and both take the frame from the one-argument overload.
 */
package com.ZaldaTo.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AndroidUtils {

    public static boolean hasSdcard() {
        // Only MEDIA_MOUNTED counts; storage mounted read-only reports a different state and gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * RecPlay's activity lifecycle hooks need API level 14.
     */
    public static boolean isSysVersionSupported() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static boolean isConnect(Context context) {
        // No connectivity service or no active network both give false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasPermission(Context context, String permission) {
        // During a binder call this also accepts the permission held by the calling process.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return free space of the external storage in MB
     */
    public static long getSDAvailableSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Long arithmetic before the divide keeps large sizes from overflowing; e.g. 256000 blocks
        // of 4096 bytes is 1,048,576,000 bytes, or 1000 MB, and anything under 1 MB truncates to
        // 0.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024 * 1024);
    }

    /**
     * @return duration in ms, 0 when unknown
     */
    public static long getMediaDurationTime(String path) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata is milliseconds as text; a missing value gives 0, and a value that is
            // not a number throws into the catch below, which also gives 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            LogUtils.w("getMediaDurationTime " + path + " failed. " + e.getMessage());
            return 0;
        } finally {
            // Released on every path; an error from release is dropped so it cannot replace the
            // result.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * @return duration in whole seconds, as text
     */
    public static String getMediaDuration(String path) {
        // Integer division truncates: 2999 ms gives "2", and an unknown duration gives "0".
        return String.valueOf(getMediaDurationTime(path) / 1000);
    }

    public static Bitmap createVideoThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * Saves a frame of the video as the .jpg beside it (RecPlay.updateDB deletes it by that name).
     * An existing jpg is kept unless overwrite.
     *
     * @return the jpg path, or null when no frame could be had
     */
    public static String createVideoThumbnail(String path, boolean overwrite) {
        // Every ".mp4" in the path is replaced, so /a/run.mp4 becomes /a/run.jpg; a path with no
        // ".mp4", such as /a/run.webm, gets /a/run.webm.jpg, so the video file itself is never the
        // target.
        String jpgPath = path.replace(".mp4", ".jpg");
        if (jpgPath.equals(path)) {
            jpgPath = path + ".jpg";
        }
        File jpg = new File(jpgPath);
        if (jpg.exists() && !overwrite) {
            return jpgPath;
        }
        Bitmap bitmap = createVideoThumbnail(path);
        // A null bitmap means no frame could be taken from the file.
        if (bitmap == null) {
            LogUtils.w("createVideoThumbnail no frame in " + path);
            return null;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(jpg);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return jpgPath;
        } catch (IOException e) {
            LogUtils.e("save thumbnail " + jpgPath + " failed. " + e.getMessage());
            // The partly written jpg is removed so the exists check above cannot later return it
            // as a finished thumbnail.
            jpg.delete();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            // bitmap is non-null here because the null case returned before the try; recycling
            // frees its pixels once the file is written or has failed.
            bitmap.recycle();
        }
    }

    public static String getVideoThumbnail(String path) {
        return createVideoThumbnail(path, false);
    }
}
