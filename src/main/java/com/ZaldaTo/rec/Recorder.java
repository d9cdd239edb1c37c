/*
 * Wraps a set of native recording functions behind Java methods that first check a static
 * library-loaded flag and catch UnsatisfiedLinkError, so a missing native library gives a logged
 * warning and a default value (false, 0 or -6) instead of a crash. One shared instance keeps the
 * application context, which static methods use to build paths under the app's files directory.
 * Audio capture runs on an AudioRecoderThread whose callback hands each buffer to native code.
 * Whitelist data is read from a cached download file; if the file is absent, a background thread
 * POSTs to the server and writes the response to that file.
 */
package com.ZaldaTo.rec;

import android.app.Application;
import android.content.Context;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.utils.LogUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Recorder
{
    /**
     * Created on the first getInstance call and returned unchanged by every later call.
     */
    private static Recorder mRecordJNI = null;

    /**
     * Checked by every wrapper except set; while false they log and return their default without
     * calling native code.
     */
    protected static boolean isLoadSystemLib = false;

    private boolean mRecordInited;

    private int mScreenWidth;

    private int mScreenHeight;

    private int simpleRate = 8000;

    /**
     * Updated only by set when the key is "audioEnable".
     */
    private Boolean hasAudio = true;

    /**
     * Assigned by startAudioRecord and stopped by stopAudioRecord.
     */
    private AudioRecoderThread mAudioRecoderThread = null;

    /**
     * Returned by set and supportRecord when the native call cannot be made.
     */
    private static final int LOAD_LIB_FAILED = -6;

    /**
     * Static so that the static path and download methods can reach the files directory without an
     * instance.
     */
    private static Context sContext;

    private Recorder(Context context)
    {
        sContext = context;
    }

    /**
     * 获取一个单例
     * 
     * @param context 可能为Application
     */
    public static Recorder getInstance(Context context)
    {
        // Only the first caller's context is kept; a later getInstance(otherContext) returns the
        // existing instance and ignores its argument.
        if (null == mRecordJNI)
        {
            // Storing the application context instead of, say, an Activity keeps this static field
            // from holding a short-lived component.
            if (context instanceof Application)
            {
                mRecordJNI = new Recorder(context);
            }
            else
            {
                mRecordJNI = new Recorder(context.getApplicationContext());
            }
        }
        return mRecordJNI;
    }

    public boolean isRecord()
    {
        boolean ret = false;

        if (!isLoadSystemLib)
        {
            LogUtils.w("system load lib failed");
        }
        else
        {
            try
            {
                // An unbound native method throws UnsatisfiedLinkError here even when the flag is
                // true, so the catch turns that into false.
                ret = isRecording();
            }
            catch (UnsatisfiedLinkError e)
            {
                LogUtils.w("isRecord method UnsatisfiedLinkError. " + e.getMessage());
                ret = false;
            }
        }

        return ret;
    }

    public boolean isPause()
    {
        boolean ret = false;

        if (!isLoadSystemLib)
        {
            LogUtils.w("system load lib failed");
        }
        else
        {
            try
            {
                ret = isPaused();
            }
            catch (UnsatisfiedLinkError e)
            {
                LogUtils.w("isPause method UnsatisfiedLinkError. " + e.getMessage());
                ret = false;
            }
        }

        return ret;
    }

    public int getRecordTime()
    {
        int ret = 0;

        if (!isLoadSystemLib)
        {
            LogUtils.w("system load lib failed");
        }
        else
        {
            try
            {
                // The native value is in milliseconds; a failure also gives 0, so callers cannot
                // tell it apart from an empty recording.
                ret = getRecordTimeMS();

                LogUtils.d("test", "getRecordTime : ret == " + ret);
            }
            catch (UnsatisfiedLinkError e)
            {
                LogUtils.w("getRecordTime method UnsatisfiedLinkError. " + e.getMessage());
                ret = 0;
            }
        }

        return ret;
    }

    /**
     * Returns 1 on success or -6 on a link error, and runs without the library-loaded check.
     */
    protected int set(String key, String value)
    {

        int ret = 1;

        LogUtils.i("set key = " + key + ",value = " + value);

        if ("audioEnable".equals(key))
        {
            try
            {
                // "1" gives true and "0" gives false; a value such as "abc" throws
                // NumberFormatException and is treated as false. The Java flag changes even if the
                // native call below fails.
                hasAudio = Integer.parseInt(value) != 0;
            }
            catch (Exception e)
            {
                hasAudio = false;
            }
        }

        try
        {
            // Every key, audioEnable included, is forwarded to native code.
            setParam(key, value);
        }
        catch (UnsatisfiedLinkError e)
        {
            ret = LOAD_LIB_FAILED;
            LogUtils.e("setParam method UnsatisfiedLinkError. " + e.getMessage());
        }

        return ret;
    }

    protected boolean startRecording()
    {
        boolean ret = false;

        if (!isLoadSystemLib)
        {
            LogUtils.w("system load lib failed");
        }
        else
        {
            try
            {
                ret = startRecord();
            }
            catch (UnsatisfiedLinkError e)
            {
                LogUtils.w("start method UnsatisfiedLinkError. " + e.getMessage());
                ret = false;
            }
        }

        LogUtils.i("startRecording " + ret);

        return ret;
    }

    /**
     * Returns the native support code, or -6 both when the flag is false and on a link error, so
     * callers see one value for either case.
     */
    protected int supportRecord()
    {
        if (!isLoadSystemLib)
        {
            LogUtils.w("system load lib failed");
        }
        else
        {
            try
            {
                int ret = support();
                LogUtils.i("supportRecord = " + ret);
                // The early return inside try means the final -6 is reached only on failure.
                return ret;
            }
            catch (UnsatisfiedLinkError e)
            {
                LogUtils.w("support method UnsatisfiedLinkError. " + e.getMessage());
            }
        }

        return LOAD_LIB_FAILED;
    }

    protected boolean supportHDRecord()
    {
        boolean ret = false;

        if (!isLoadSystemLib)
        {
            LogUtils.w("system load lib failed");
        }
        else
        {
            try
            {
                ret = supportUHD();
            }
            catch (UnsatisfiedLinkError e)
            {
                LogUtils.w("supportHD method UnsatisfiedLinkError. " + e.getMessage());
                ret = false;
            }
        }

        LogUtils.i("supportHD " + ret);

        return ret;
    }

    protected void pauseRecording()
    {
        if (!isLoadSystemLib)
        {
            LogUtils.w("system load lib failed");
        }
        else
        {
            try
            {
                pauseRecord();
            }
            catch (UnsatisfiedLinkError e)
            {
                LogUtils.w("pauseRecording method UnsatisfiedLinkError. " + e.getMessage());
            }
        }
    }

    protected void resumeRecording()
    {
        LogUtils.i("resumeRecording");
        if (!isLoadSystemLib)
        {
            LogUtils.w("system load lib failed");
        }
        else
        {
            try
            {
                boolean recording = isRecording();
                boolean paused = isPaused();
                // Resumes only a recording that is both running and paused; for example, after
                // stopRecording isRecording() is false, so the state is logged and nothing
                // resumes.
                if (recording && paused)
                {
                    resumeRecord();
                }
                else
                {
                    LogUtils.w("resumeRecording [isRecording() = " + recording + " , isPaused() = "+paused+"]");
                }
            }
            catch (UnsatisfiedLinkError e)
            {
                LogUtils.w("resumeRecording method UnsatisfiedLinkError. " + e.getMessage());
            }
        }

    }

    protected boolean stopRecording()
    {
        boolean ret = false;

        if (!isLoadSystemLib)
        {
            LogUtils.w("system load lib failed");
        }
        else
        {
            try
            {
                ret = stopRecord();
            }
            catch (UnsatisfiedLinkError e)
            {
                LogUtils.w("stopRecord method UnsatisfiedLinkError. " + e.getMessage());
                ret = false;
            }
        }

        LogUtils.i("stopRecording " + ret);

        return ret;
    }

    protected void startAudioRecord()
    {
        LogUtils.i("startAudioRecord");
        if (!isLoadSystemLib)
        {
            LogUtils.e("system load lib failed");
        }
        else
        {
            // Each call makes a new thread and overwrites the field, so stopAudioRecord reaches
            // only the most recently started one.
            mAudioRecoderThread = new AudioRecoderThread();
            mAudioRecoderThread.setCallback(new AudioRecoderThread.Callback()
            {

                @Override
                public int onCallback(byte[] data, int length)
                {
                    // Passes each captured buffer and its byte count to native code and returns
                    // the native result to the thread.
                    return writeAudioData(data, length);
                }
            });
            mAudioRecoderThread.startRecording();
        }
    }

    protected void stopAudioRecord()
    {
        LogUtils.i("stopAudioRecord");
        if (!isLoadSystemLib)
        {
            LogUtils.e("system load lib failed");
        }
        else
        {
            // Covers a stop issued before any start.
            if (null != mAudioRecoderThread)
            {
                mAudioRecoderThread.stopRecording();
            }
        }
    }

    /*
     * implemented in native code
     */
    private native void setParam(String key, String value);

    private native boolean startRecord();

    private native boolean stopRecord();

    private native boolean isRecording();

    private native int writeAudioData(byte[] buffer, int num);

    private native int support();

    private native boolean supportUHD();

    private native void pauseRecord();

    private native void resumeRecord();

    private native boolean isPaused();

    // unit: millisecond
    private native int getRecordTimeMS();

    /**
     * Returns null while the library is not loaded, "" when no context is stored, and otherwise a
     * path to white_list.cfg in a fixed subfolder of the files directory.
     */
    protected static String getConfigPath()
    {
        String ret = "";
        if (!isLoadSystemLib)
        {
            LogUtils.e("system load lib failed");
            ret = null;
        }
        else
        {
            String filename = "white_list.cfg";

            if (null != sContext)
                ret = sContext.getFilesDir() + File.separator + "V1.0.21_1522_20151225" + File.separator + filename;

            LogUtils.i("getConfigPath = " + ret);
        }
        return ret;
    }

    /**
     * Returns null if the library is not loaded. If the cached download exists, its text is
     * returned; otherwise a background download starts, unless one is running, and "" is returned
     * at once. Read errors also give "".
     */
    protected static synchronized String getNetConfig(String sdkVersion, String mobileModel)
    {
        String result = "";

        if (!isLoadSystemLib)
        {
            LogUtils.e("system load lib failed");
            result = null;
        }
        else
        {
            // The same path that downloadWhiteList writes to, so a finished download is picked up
            // by the next call.
            File config = new File(sContext.getFilesDir() + File.separator + "V1.0.21_1522_20151225" + File.separator + "white_list_download");
            FileReader reader = null;
            try
            {
                if (config.exists())
                {
                    reader = new FileReader(config);
                    StringBuilder buf = new StringBuilder();
                    int data;
                    // Reads one char at a time through FileReader, which decodes with the platform
                    // default charset.
                    while ((data = reader.read()) != -1)
                    {
                        buf.append((char)data);
                    }
                    result = buf.toString();
                    reader.close();
                }
                else if (!isDownloadingWhiteList)
                {
                    // getNetConfig is synchronized, so this check and set happen under the class
                    // lock and two callers cannot both start a download.
                    isDownloadingWhiteList = true;
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            LogUtils.i("initialize from server download white list");
                            downloadWhiteList(sdkVersion, mobileModel);
                            // Cleared by the worker thread outside the lock, which is why the
                            // field is volatile; the next call without a cache file can then start
                            // a new download.
                            isDownloadingWhiteList = false;
                        }
                    }).start();
                }
            }
            catch (FileNotFoundException e)
            {
                result = "";
            }
            catch (IOException e)
            {
                result = "";
            }
            finally
            {
                if (null != reader)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e)
                    {

                    }
                }
            }
        }

        return result;
    }

    private static BufferedWriter logWriter;

    /**
     * Written by the download thread and read by getNetConfig on the caller's thread.
     */
    private static volatile boolean isDownloadingWhiteList = false;

    /**
     * Posts the form fields minsdkversion and devicename in UTF-8 with 5-second timeouts and keeps
     * the body only on HTTP 200. Any failure leaves the result as "", and that empty text is still
     * written to the cache file, so later getNetConfig calls find the file and return "" without
     * downloading again.
     */
    private static void downloadWhiteList(String sdkVersion, String mobileModel)
    {
        LogUtils.i("downloadWhiteList sdkVersion=" + sdkVersion + "mobileModel=" + mobileModel);
        if (!isLoadSystemLib)
        {
            LogUtils.e("system load lib failed");
        }
        else
        {
            HttpPost post = null;
            DefaultHttpClient httpclient = null;
            InputStream inputStream = null;
            String result = "";
            // Used for both the connect timeout and the socket read timeout, in milliseconds.
            int CONNECT_TIME_OUT = 5000;
            try
            {
                String url = Constants.API_HOST + "/version/new_whitelist";
                LogUtils.d("downloadWhiteList url = " + url);
                post = new HttpPost(url);

                List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
                nvps.add(new BasicNameValuePair("minsdkversion", sdkVersion));
                nvps.add(new BasicNameValuePair("devicename", mobileModel));
                post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

                httpclient = new DefaultHttpClient();
                httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIME_OUT);
                httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, CONNECT_TIME_OUT);
                HttpResponse httpResponse = httpclient.execute(post);
                int statusCode = httpResponse.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_OK)
                {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    if (null != httpEntity)
                    {
                        result = EntityUtils.toString(httpEntity);
                    }
                }
                else
                {
                    LogUtils.w("downloadWhiteList statusCode = " + statusCode);
                }
            }
            catch (Exception e)
            {
                LogUtils.w("downloadWhiteList getNetConfig(" + sdkVersion + ", " + mobileModel + ")", e);
            }
            finally
            {
                if (null != inputStream)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {

                    }
                }
                if (null != httpclient)
                {
                    // The client is created for each call, so shutting down its connection manager
                    // releases its connections once the request has finished.
                    httpclient.getConnectionManager().shutdown();
                }
            }
            LogUtils.d("downloadWhiteList result = " + result);
            FileWriter writer = null;
            try
            {
                File config = new File(sContext.getFilesDir() + File.separator + "V1.0.21_1522_20151225" + File.separator + "white_list_download");
                // On the first download the subfolder may not exist yet, so the parent directories
                // are created before the file.
                if (!config.exists())
                {
                    config.getParentFile().mkdirs();
                    config.createNewFile();
                }
                // FileWriter truncates the existing file, so each download replaces the whole
                // cached text.
                writer = new FileWriter(config);
                writer.write(result);
                writer.flush();
            }
            catch (IOException e)
            {
                LogUtils.e("downloadWhiteList write online white list fail " + e.getMessage());
            }
            finally
            {
                if (null != writer)
                {
                    try
                    {
                        writer.close();
                    }
                    catch (IOException e)
                    {
                        // ignore
                    }
                }
            }
        }
    }
}
