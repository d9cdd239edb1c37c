package com.ZaldaTo.rec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ZaldaTo.common.utils.LogUtils;

/**
 * Captures the microphone (8000 Hz, mono, 16-bit PCM) on its own thread and hands every buffer
 * read to the callback.
 */
public class AudioRecoderThread {
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int FALLBACK_BUFFER_SIZE = 1024;

    public interface Callback {
        int onCallback(byte[] data, int length);
    }

    private Callback mCallback;
    private AudioRecord mAudioRecord;
    private Thread mThread;
    private volatile boolean mRunning = false;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void startRecording() {
        if (mRunning) {
            LogUtils.w("audio recording already running");
            return;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        // getMinBufferSize answers an error code (< 0) when the parameters are not supported.
        final int bufferSize = minBufferSize > 0 ? minBufferSize : FALLBACK_BUFFER_SIZE;
        final AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                LogUtils.e("AudioRecord not initialized");
                audioRecord.release();
                return;
            }
            audioRecord.startRecording();
        } catch (Exception e) {
            LogUtils.e("start AudioRecord failed. " + LogUtils.getStackTraceString(e));
            return;
        }
        mAudioRecord = audioRecord;
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                while (mRunning) {
                    int len = audioRecord.read(buffer, 0, bufferSize);
                    if (len < 0) {
                        LogUtils.e("AudioRecord read error " + len);
                        break;
                    }
                    Callback callback = mCallback;
                    if (len > 0 && callback != null) {
                        callback.onCallback(buffer, len);
                    }
                }
            }
        }, "AudioRecoderThread");
        mThread.start();
    }

    public void stopRecording() {
        mRunning = false;
        if (mAudioRecord != null) {
            try {
                // stop() also wakes a read() that is waiting for data.
                mAudioRecord.stop();
            } catch (IllegalStateException e) {
                LogUtils.e("stop AudioRecord failed. " + e.getMessage());
            }
        }
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }
}
