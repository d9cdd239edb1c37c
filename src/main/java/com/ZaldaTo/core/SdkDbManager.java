package com.ZaldaTo.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ZaldaTo.common.Video;
import com.ZaldaTo.common.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The videos known to the SDK: files found in the video folder and recordings made by the SDK
 * (auto_record = 1), with the upload state of each (share_type).
 */
public class SdkDbManager {
    private static final String DB_NAME = "recplay_videos.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE = "videos";
    private static final String COL_ID = "video_id";
    private static final String COL_NAME = "name";
    private static final String COL_URL = "url";
    private static final String COL_ICON_URL = "icon_url";
    private static final String COL_SIZE = "size";
    private static final String COL_DURATION = "duration";
    private static final String COL_CREATE_TIME = "create_time";
    private static final String COL_SHARE_TYPE = "share_type";
    private static final String COL_AUTO_RECORD = "auto_record";

    private static final String[] COLUMNS = {COL_ID, COL_NAME, COL_URL, COL_ICON_URL, COL_SIZE,
            COL_DURATION, COL_CREATE_TIME, COL_SHARE_TYPE};

    private static SdkDbManager sInstance;

    private DbHelper mHelper;
    private int mAutoRecordNum = Integer.MAX_VALUE;

    private SdkDbManager(Context context) {
        mHelper = new DbHelper(context);
    }

    public static synchronized SdkDbManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SdkDbManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Opens the database, creating the table on first use.
     */
    public void initVideoDB(Context context) {
        mHelper.getWritableDatabase();
        LogUtils.d("video db ready: " + DB_NAME);
    }

    /**
     * @param num the number of auto-recorded videos to keep; 0 or less keeps all of them
     */
    public void setAutoRecordNum(int num) {
        mAutoRecordNum = num <= 0 ? Integer.MAX_VALUE : num;
    }

    public int getAutoRecordNum() {
        return mAutoRecordNum;
    }

    public List<String> getVideoNames() {
        return queryColumn(COL_NAME);
    }

    public List<String> getVideoUrls() {
        return queryColumn(COL_URL);
    }

    public void addVideoFormSDCard(Video video) {
        saveVideo(video, 0);
    }

    public void updateDbWithRecorded(Video video) {
        saveVideo(video, 1);
    }

    public int getNumWithAutoRecord() {
        Cursor c = null;
        try {
            c = getDb().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + COL_AUTO_RECORD + " = ?",
                    new String[]{"1"});
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (Exception e) {
            LogUtils.e("getNumWithAutoRecord failed. " + LogUtils.getStackTraceString(e));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Deletes the num oldest auto-recorded rows. The list always has num entries: the paths of
     * the deleted rows, then null for each row that was not there.
     */
    public List<String> deleteDataWithEarliest(int num) {
        List<String> paths = new ArrayList<String>();
        if (num <= 0) {
            return paths;
        }
        SQLiteDatabase db = getDb();
        Cursor c = null;
        db.beginTransaction();
        try {
            c = db.query(TABLE, new String[]{COL_ID, COL_URL}, COL_AUTO_RECORD + " = ?", new String[]{"1"},
                    null, null, COL_CREATE_TIME + " ASC", String.valueOf(num));
            List<String> ids = new ArrayList<String>();
            while (c.moveToNext()) {
                ids.add(c.getString(0));
                paths.add(c.getString(1));
            }
            for (int i = 0; i < ids.size(); i++) {
                db.delete(TABLE, COL_ID + " = ?", new String[]{ids.get(i)});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.e("deleteDataWithEarliest failed. " + LogUtils.getStackTraceString(e));
            paths.clear();
        } finally {
            if (c != null) {
                c.close();
            }
            db.endTransaction();
        }
        while (paths.size() < num) {
            paths.add(null);
        }
        return paths;
    }

    public void deleteAndUpdateDbByPath(String path) {
        try {
            int n = getDb().delete(TABLE, COL_URL + " = ?", new String[]{path});
            LogUtils.d("deleted " + n + " row(s) of " + path);
        } catch (Exception e) {
            LogUtils.e("deleteAndUpdateDbByPath failed. " + LogUtils.getStackTraceString(e));
        }
    }

    public Video getVideoInfo(String videoId) {
        List<Video> list = queryVideos(COL_ID + " = ?", new String[]{videoId}, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public Video getVideoInfoWithPath(String path) {
        List<Video> list = queryVideos(COL_URL + " = ?", new String[]{path}, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return every video, newest first
     */
    public List<Video> getVideoFromDb() {
        return queryVideos(null, null, COL_CREATE_TIME + " DESC", null);
    }

    public Video getLastVideo() {
        List<Video> list = queryVideos(null, null, COL_CREATE_TIME + " DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public void updateShareType(String videoId, int shareType) {
        try {
            ContentValues values = new ContentValues();
            values.put(COL_SHARE_TYPE, shareType);
            getDb().update(TABLE, values, COL_ID + " = ?", new String[]{videoId});
        } catch (Exception e) {
            LogUtils.e("updateShareType failed. " + LogUtils.getStackTraceString(e));
        }
    }

    public void release() {
        synchronized (SdkDbManager.class) {
            mHelper.close();
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    private SQLiteDatabase getDb() {
        return mHelper.getWritableDatabase();
    }

    /**
     * Inserts or replaces the row of the video. A row already stored keeps its share_type, so a
     * rescan or a repeated recording callback does not lose the upload state.
     */
    private void saveVideo(Video video, int autoRecord) {
        if (video == null || video.getVideoId() == null) {
            LogUtils.e("saveVideo: no video id. " + video);
            return;
        }
        SQLiteDatabase db = getDb();
        Cursor c = null;
        db.beginTransaction();
        try {
            int shareType = video.getShareType();
            c = db.query(TABLE, new String[]{COL_SHARE_TYPE}, COL_ID + " = ?", new String[]{video.getVideoId()},
                    null, null, null);
            if (c.moveToFirst()) {
                shareType = c.getInt(0);
            }
            ContentValues values = new ContentValues();
            values.put(COL_ID, video.getVideoId());
            values.put(COL_NAME, video.getVideoName());
            values.put(COL_URL, video.getVideoUrl());
            values.put(COL_ICON_URL, video.getVideoIconUrl());
            values.put(COL_SIZE, video.getVideoSize());
            values.put(COL_DURATION, video.getVideoDuration());
            values.put(COL_CREATE_TIME, video.getVideoCreateTime());
            values.put(COL_SHARE_TYPE, shareType);
            values.put(COL_AUTO_RECORD, autoRecord);
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtils.e("saveVideo failed. " + LogUtils.getStackTraceString(e));
        } finally {
            if (c != null) {
                c.close();
            }
            db.endTransaction();
        }
    }

    private List<String> queryColumn(String column) {
        List<String> list = new ArrayList<String>();
        Cursor c = null;
        try {
            c = getDb().query(TABLE, new String[]{column}, null, null, null, null, null);
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } catch (Exception e) {
            LogUtils.e("query " + column + " failed. " + LogUtils.getStackTraceString(e));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    private List<Video> queryVideos(String selection, String[] selectionArgs, String orderBy, String limit) {
        List<Video> list = new ArrayList<Video>();
        Cursor c = null;
        try {
            c = getDb().query(TABLE, COLUMNS, selection, selectionArgs, null, null, orderBy, limit);
            while (c.moveToNext()) {
                Video video = new Video();
                video.setVideoId(c.getString(0));
                video.setVideoName(c.getString(1));
                video.setVideoUrl(c.getString(2));
                video.setVideoIconUrl(c.getString(3));
                video.setVideoSize(c.getLong(4));
                video.setVideoDuration(c.getLong(5));
                video.setVideoCreateTime(c.getLong(6));
                video.setShareType(c.getInt(7));
                list.add(video);
            }
        } catch (Exception e) {
            LogUtils.e("query videos failed. " + LogUtils.getStackTraceString(e));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                    + COL_ID + " TEXT PRIMARY KEY, "
                    + COL_NAME + " TEXT, "
                    + COL_URL + " TEXT, "
                    + COL_ICON_URL + " TEXT, "
                    + COL_SIZE + " INTEGER, "
                    + COL_DURATION + " INTEGER, "
                    + COL_CREATE_TIME + " INTEGER, "
                    + COL_SHARE_TYPE + " INTEGER DEFAULT 0, "
                    + COL_AUTO_RECORD + " INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
