/*
 * Every call opens the properties file in filesDir afresh, so there is no cache and a read sees
 * the last write. A missing or unreadable file yields an empty or partial Properties, and the
 * getters then return null. Writes go through setRecordValue, which loads the recorder file,
 * changes one key and stores the whole set back. Its lock is this instance, so writers sharing one
 * ConfigUtils run one at a time.
 */
package com.ZaldaTo.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Reads and writes the config copies that RecPlay.moveConfig puts in filesDir.
 */
public class ConfigUtils {

    private static final String PLUGIN_CONFIG = "plugin_config.properties";
    private static final String RECORDER_CONFIG = "recorder_config.properties";

    private Context mContext;

    public ConfigUtils(Context context) {
        mContext = context;
    }

    public String getValueWithKeyFromPlugin(String key) {
        // Null when the key is absent or the file is missing or unreadable.
        return load(PLUGIN_CONFIG).getProperty(key);
    }

    public String getValueFromKeyWithRecord(String key) {
        return load(RECORDER_CONFIG).getProperty(key);
    }

    public void setVideoQuality(String quality) {
        setRecordValue("videoQuality", quality);
    }

    /**
     * Stored as "1"/"0": Recorder.set parses audioEnable as an int.
     */
    public void setAudioEnable(boolean enable) {
        setRecordValue("audioEnable", enable ? "1" : "0");
    }

    /**
     * When the file is missing, load returns an empty set and the store creates the file holding
     * only this key.
     */
    private synchronized void setRecordValue(String key, String value) {
        Properties properties = load(RECORDER_CONFIG);
        properties.setProperty(key, value);
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(mContext.getFilesDir(), RECORDER_CONFIG));
            properties.store(out, null);
        } catch (IOException e) {
            LogUtils.e("write " + RECORDER_CONFIG + " failed. " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Keys read before an IOException stay in the returned set; the stream is closed on every
     * path.
     */
    private Properties load(String fileName) {
        Properties properties = new Properties();
        File file = new File(mContext.getFilesDir(), fileName);
        if (!file.exists()) {
            LogUtils.w(fileName + " not exists.");
            return properties;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            properties.load(in);
        } catch (IOException e) {
            LogUtils.e("read " + fileName + " failed. " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return properties;
    }
}
