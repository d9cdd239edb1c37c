/*
 * Drives video recording through a native recorder library and tracks its elapsed time. initialize
 * unpacks the library archive from raw resources into the app files directory when needed, starts
 * the "record" handler thread, restores the cached server verdict and refreshes it on a background
 * thread. isSupported loads the native library only once the server verdict allows it, then sets
 * isSupportRecord, which gates isRecording, isPaused, isHDSupported and getRecordTime. Start,
 * pause, resume and stop call the Recorder and keep time in startTime and durationTime, while a
 * runnable on mHandler checks status every minute. A wake lock is held from onRecordingStarted
 * until onRecordingStopped or onRecordingFailed.
 */
package com.ZaldaTo.rec;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.ZaldaTo.common.Constants;
import com.ZaldaTo.common.utils.AndroidUtils;
import com.ZaldaTo.common.utils.ConfigUtils;
import com.ZaldaTo.common.utils.FileUtils;
import com.ZaldaTo.common.utils.HttpUtils;
import com.ZaldaTo.common.utils.LogUtils;
import com.ZaldaTo.common.utils.PreferencesUtils;
import com.ZaldaTo.core.RecPlay;
import com.ZaldaTo.core.RecordManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class SdkRecordManager extends RecordManager implements
		RecPlay.Recorder.RecorderListener {

	private static String TAG = SdkRecordManager.class.getSimpleName();
	private Recorder recordJNI;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * supportFromServerFlag takes these values in order: 0 before any verdict, 1 or 2 from the
	 * server or the cached preference, then 3 or 4 once isSupported tries loading the library
	 * after a 2.
	 */
	private static final int FLAG_UNINIT = 0x00;
	/**
	 * 从服务器得到的白名单不支持直播
	 */
	private static final int FLAG_SERVER_NOT_SUPPORT = 1;
	/**
	 * 从服务器得到的白名单支持直播
	 */
	private static final int FLAG_SERVER_SUPPORT = 2;
	/**
	 * 库加载失败
	 */
	private static final int FLAG_LIB_LOAD_FAILED = 3;
	/**
	 * 录制可用
	 */
	private static final int FLAG_LIB_LOAD_OK = 4;
	/**
	 * Preference key holding the last server verdict, so initialize starts from the previous
	 * result before the network request finishes.
	 */
	private static final String SUPPORT_FROM_SERVER_FLAG = "supportFromServerFlag";
	/**
	 * 录制是否可用
	 */
	private int supportFromServerFlag = FLAG_UNINIT;
	/**
	 * 录制平台是否支持
	 */
	private boolean isSupportRecord = false;
	/**
	 * Created in initialize and quit in release; its looper runs mHandler, which reposts the
	 * periodic status check.
	 */
	private HandlerThread mHandlerThread;
	private Handler mHandler;
	/**
	 * Replaced by each startTime call, so every caller removes the old one from mHandler first.
	 */
	private Runnable mRunnable;
	/**
	 * 当前录制时长
	 */
	private long time;
	/**
	 * 录制开始时间
	 */
	private long startTime;
	/**
	 * 暂停时间
	 */
	private long pauseTime;
	/**
	 * 记录时长
	 */
	private long durationTime;
	private Context mContext;

	/**
	 * The Recorder instance is fetched here, but the native library is loaded later in
	 * isSupported.
	 */
	protected SdkRecordManager(Context context) {
		super(context);
		mContext = context;
		recordJNI = Recorder.getInstance(context);
	}

	@Override
	protected void initialize() {
		// Returning here leaves mHandler null and the flag unset, so isSupported later returns -1.
		if (!AndroidUtils.hasPermission(mContext,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			LogUtils.e("The device does not have write sdcard permission.");
			return;
		}
		
		// The same directory name appears in the whitelist path and in loadCoreLibrary, and all
		// three must match.
		String libPath = mContext.getFilesDir() + File.separator
				+ "V1.0.21_1522_20151225";
		
		File libLibRecplay = new File(libPath);

		// 目录不存在或为空时从 res/raw 解压录制库
		try {
			// list() returns null when the path is not a directory, so a plain file here also
			// triggers unzipping, while an existing non-empty directory is reused as is.
			if (!libLibRecplay.exists() || libLibRecplay.list() == null
					|| libLibRecplay.list().length == 0) {
				Resources rs = mContext.getResources();
				int id = rs.getIdentifier("librecplay", "raw",
						mContext.getPackageName());
				// getIdentifier returns 0 when no such raw resource exists; that case only logs
				// and initialization continues.
				if (id > 0)
					FileUtils.unZipFile(rs.openRawResource(id), libPath);
				else
					LogUtils.e("[res/raw/LIBRECPLAY_V1.0.21_1522_20151225] not exists.");
			}
		} catch (Resources.NotFoundException e) {
			LogUtils.e(LogUtils.getStackTraceString(e));
			// File.delete removes only a file or an empty directory.
			libLibRecplay.delete();
			return;
		} catch (IOException e) {
			LogUtils.e(LogUtils.getStackTraceString(e));
			libLibRecplay.delete();
			return;
		}

		mHandlerThread = new HandlerThread("record");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());

		final String whiteListPath = mContext.getFilesDir() + File.separator
				+ "V1.0.21_1522_20151225" + File.separator + "white_list_download";

		// The cached verdict applies until getWhiteList overwrites it, so an isSupported call made
		// before the fetch ends uses the previous result.
		supportFromServerFlag = PreferencesUtils.getInt(mContext,
				SUPPORT_FROM_SERVER_FLAG);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				getWhiteList(whiteListPath);
			}
		});
		thread.start();
	}

	/**
	 * 获取直播白名单
	 */
	private void getWhiteList(String whiteListSavePath) {
		String serverUrl = Constants.API_HOST
				+ "/version/new_whitelist";
		RecordSupport.RecordSupportResult result = null;
		try {
			HttpPost httpPost = new HttpPost(serverUrl);
			HttpUtils.setHeaders(httpPost, null);
			List<NameValuePair> values = new ArrayList<NameValuePair>();
			// The server is queried with a fixed minimum SDK value and this device's model name.
			values.add(new BasicNameValuePair("minsdkversion", "20101"));
			values.add(new BasicNameValuePair("devicename", Build.MODEL));
			httpPost.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
			HttpResponse response = HttpUtils.getHttpClient().execute(httpPost);
			result = HttpUtils.fromResponse(response,
					RecordSupport.RecordSupportResult.class, false);
			// If fromResponse returns null, this call throws and the catch below marks recording
			// as not supported.
			if (result.isSuccess()) {
				RecordSupport rs = result.getResult_data();
				if (rs != null) {
					int v = rs.getHw_support();
					// hw_support 0 or 1 means supported, and any other value, such as -1 or 2,
					// does not; a reply with no result_data counts as supported.
					supportFromServerFlag = v == 0 || v == 1 ? FLAG_SERVER_SUPPORT
							: FLAG_SERVER_NOT_SUPPORT;
				} else
					supportFromServerFlag = FLAG_SERVER_SUPPORT;
			} else {
				supportFromServerFlag = FLAG_SERVER_NOT_SUPPORT;
			}
		} catch (Exception e) {
			LogUtils.e(LogUtils.getStackTraceString(e));
			supportFromServerFlag = FLAG_SERVER_NOT_SUPPORT;
		}

		// The verdict is stored even after a failed request, so the next launch starts as not
		// supported.
		PreferencesUtils.putInt(mContext, SUPPORT_FROM_SERVER_FLAG,
				supportFromServerFlag);

		// 保存白名单
		FileWriter fw = null;
		// Any parsed reply is saved, successful or not, and FileWriter replaces the earlier file
		// contents.
		if (result != null) {
			try {
				File f = new File(whiteListSavePath);
				if (!f.exists())
					f.createNewFile();
				fw = new FileWriter(f);
				fw.write(new Gson().toJson(result));
				fw.flush();
			} catch (Exception e) {
				LogUtils.e("Write online white list failed. " + e.getMessage());
			} finally {
				if (fw != null)
					try {
						fw.close();
					} catch (IOException e2) {
					}
			}
		}

	}

	/**
	 * 加载库
	 * @return boolean
	 */
	private static boolean loadCoreLibrary(Context context) {
		LogUtils.i("load librecplay.so");
		try {
			// Only the armeabi-v7a build inside the unpacked tree is tried; the static
			// Recorder.isLoadSystemLib records the outcome.
			String libLibRecplayOpt = context.getFilesDir() + File.separator
					+ "V1.0.21_1522_20151225/librecplay/libs/armeabi-v7a/librecplay.so";
			if (new File(libLibRecplayOpt).exists()) {
				System.load(libLibRecplayOpt);
				Recorder.isLoadSystemLib = true;
			} else {
				LogUtils.e("librecplay.so not exists. [path="
						+ libLibRecplayOpt + "]");
				Recorder.isLoadSystemLib = false;
			}
		} catch (UnsatisfiedLinkError e) {
			LogUtils.e("load librecplay.so failed , " + e.getMessage());
			Recorder.isLoadSystemLib = false;
		}
		return Recorder.isLoadSystemLib;
	}

	@Override
	public void release() {
		// stopRecordingByError only cancels the status check and resets durationTime; the native
		// stop and the stop callbacks are not called here.
		if (isRecording() || isPaused()) {
			stopRecordingByError();
		}
		releaseWakeMode();
		if (mHandlerThread != null) {
			mHandlerThread.quit();
			mHandlerThread = null;
		}
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
			mHandler = null;
		}
		if (mRunnable != null) {
			mRunnable = null;
		}
		super.release();
	}

	@Override
	public boolean startRecording(String videoSavePath) {
		// The base class decides first whether starting is allowed; if the native recorder is
		// already running, true is returned without reconfiguring it.
		boolean ret = super.startRecording(videoSavePath);
		LogUtils.i(TAG, "Recording now !  ret == " + ret);
		if (ret) {
			if (isRecording()) {
				LogUtils.i(TAG, "Recording now !");
				return true;
			}
			ConfigUtils configUtils = new ConfigUtils(mContext);
			String property = configUtils
					.getValueFromKeyWithRecord("videoQuality");
			// Quality, audio and output path are passed to the native recorder before it starts,
			// using values from the record config.
			recordJNI.set("videoDefinition", property);
			LogUtils.d("property === " + property);
			recordJNI.set("audioEnable",
					configUtils.getValueFromKeyWithRecord("audioEnable"));
			recordJNI.set("filePath", videoSavePath);
			// With too little space this returns false after a warning of code 10, with no failure
			// callback.
			boolean isCanRecord = isSdcardSizeAbove100M();

			if (!isCanRecord) {
				LogUtils.w("SDCARD_TOO_LOW [100M]");
				return false;
			}

			boolean startRecording = recordJNI.startRecording();
			LogUtils.i(TAG, "startRecording = " + startRecording);
			if (startRecording) {
				startTime = System.currentTimeMillis();
				if (mHandler != null) {
					// Cancels any earlier check before startTime replaces mRunnable.
					mHandler.removeCallbacks(mRunnable);
				}
				// The first status check runs at once on the calling thread, and only then is the
				// wake lock taken in onRecordingStarted.
				startTime();
				onRecordingStarted();
				return true;
			} else {
				// Code 0 marks a failed start; durationTime is cleared so a later start counts
				// from zero.
				onRecordingFailed(0,
						"RECORD_STATE_ERROR [" + startRecording + "]");
				durationTime = 0;
				return false;
			}
		}
		return false;
	}

	/**
	 * 	每隔一分钟执行一次run方法
	 */
	private void startTime() {
		// The first check runs at once on the caller's thread. After that the runnable reposts
		// itself on mHandler every 60000 ms while the native recorder records. mRunnable is
		// replaced on each call, so callers remove the old callback first.
		mRunnable = new Runnable() {
			@Override
			public void run() {
				checkStatus();
				// When the native recorder has stopped, no repost happens and the cycle ends.
				if (recordJNI.isRecord()) {
					mHandler.postDelayed(mRunnable, 1 * 60 * 1000);
				}
				LogUtils.d(TAG, "time == " + getRecordTime());
			}
		};
		mRunnable.run();
	}

	/**
	 * 	监测录制状态和空间大小
	 */
	private void checkStatus() {
		boolean ret = recordJNI.isRecord();
		// A recorder that stopped on its own is reported as failure code 1, which also releases
		// the wake lock.
		if (!ret) {
			onRecordingFailed(1, "");
			durationTime = 0;
		} else {
			LogUtils.d(TAG,
					"AndroidUtils.getSDAvailableSize() == "
							+ AndroidUtils.getSDAvailableSize());
			if (AndroidUtils.getSDAvailableSize() < 100) {
				onRecordingWarning(10,
						"AVAILABLE_SDCARD_TOO_LOW [100M]");
				// Runs on the handler thread after the first check, stopping the recording once
				// space drops below the threshold of 100 from getSDAvailableSize.
				stopRecording();
			}
		}
	}

	/**
	 * 	sd卡空间是否大于100M
	 * 	@return boolean
	 */
	private boolean isSdcardSizeAbove100M() {
		if (AndroidUtils.getSDAvailableSize() < 100) {
			onRecordingWarning(10,
					"AVAILABLE_SDCARD_TOO_LOW [100M]");
			return false;
		} else
			return true;
	}

	@Override
	public boolean pauseRecording() {
		boolean ret = super.pauseRecording();
		LogUtils.d(TAG, "ret == " + ret);
		if (ret) {
			// If the native recorder is already paused, this returns true without adding to
			// durationTime.
			if (recordJNI.isPause()) {
				return true;
			}
			recordJNI.pauseRecording();
			if (mHandler != null) {
				mHandler.removeCallbacks(mRunnable);
			}
			pauseTime = System.currentTimeMillis();
			// Each segment adds to the total: with startTime 10000 and a pause at 40000,
			// durationTime grows by 30000.
			durationTime += pauseTime - startTime;
			LogUtils.d(TAG, "durationTime == " + durationTime);
			return true;
		}
		return false;
	}

	@Override
	public boolean resumeRecording() {
		boolean ret = super.resumeRecording();
		if (ret) {
			recordJNI.resumeRecording();
			// A fresh startTime makes getRecordTime add only the new segment to the saved
			// durationTime.
			startTime = System.currentTimeMillis();
			if (mHandler != null) {
				mHandler.removeCallbacks(mRunnable);
			}
			startTime();
			return true;
		}
		return false;
	}

	@Override
	public boolean stopRecording() {
		LogUtils.i(TAG, "stopRecording");
		boolean ret = super.stopRecording();
		// The native stop runs only when super.stopRecording returns false, and then this returns
		// true whether or not the native stop succeeds; when super returns true, nothing here runs
		// and false is returned.
		if (!ret) {
			boolean stopRecording = recordJNI.stopRecording();
			if (mHandler != null) {
				mHandler.removeCallbacks(mRunnable);
			}
			durationTime = 0;
			if (stopRecording) {
				onRecordingStopped();
				return true;
			} else {
				// Code 1 marks a failed native stop; onRecordingFailed still releases the wake
				// lock.
				onRecordingFailed(1,
						"CODE_STOP_FAIL [" + stopRecording + "]");
				return true;
			}
		}
		return false;
	}

	private void stopRecordingByError() {
		LogUtils.i(TAG, "stopRecordingByError");
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		durationTime = 0;
	}

	@Override
	public boolean isRecording() {
		// isSupportRecord is set only by isSupported, so before that call this returns false.
		if (isSupportRecord) {
			return recordJNI.isRecord();
		} else {
			LogUtils.i(TAG, "isRecording isSupportRecord not initialize");
			return false;
		}
	}

	@Override
	public boolean isPaused() {
		if (isSupportRecord) {
			return recordJNI.isPause();
		} else {
			LogUtils.i(TAG, "isPaused isSupportRecord not initialize");
			return false;
		}
	}

	/**
	 * 录制是否支持
	 * 
	 * @return 0 或 1 表示支持，-1 表示不支持
	 */
	@Override
	public int isSupported() {
		// Only a server verdict of 2 triggers the library load, and the result is kept in memory
		// only; after a 4, later calls skip loading and query the recorder again.
		if (supportFromServerFlag == FLAG_SERVER_SUPPORT)
			supportFromServerFlag = loadCoreLibrary(mContext) ? FLAG_LIB_LOAD_OK
					: FLAG_LIB_LOAD_FAILED;

		int supportRecord = -1;
		if (supportFromServerFlag == FLAG_LIB_LOAD_OK) {
			supportRecord = recordJNI.supportRecord();
			// Values above 1 become -1, e.g. 2 becomes -1; isSupportRecord is true only for 0 or
			// 1.
			if (supportRecord > 1) {
				supportRecord = -1;
			}
			LogUtils.i("supportRecord = " + supportRecord);
			isSupportRecord = supportRecord == 0 || supportRecord == 1;
		} else {
			LogUtils.e("supportFromServerFlag = " + supportFromServerFlag);
		}

		return supportRecord;
	}

	/**
	 * 录制是否支持高分直播
	 */
	@Override
	public boolean isHDSupported() {
		if (isSupportRecord) {
			return recordJNI.supportHDRecord();
		} else {
			LogUtils.i(TAG, "isHDSupported isSupportRecord not initialize");
			return false;
		}
	}

	/**
	 * 	录制时间
	 */
	@Override
	public long getRecordTime() {
		if (!isSupportRecord) {
			LogUtils.i(TAG, "isHDSupported isSupportRecord not initialize");
			return 0;
		} else {
			boolean recording = isRecording();
			// While paused or stopped, time keeps its last value: with durationTime 30000,
			// startTime 50000 and a current time of 65000, it returns 45000 ms.
			if (recording && !isPaused()) {
				time = System.currentTimeMillis() - startTime + durationTime;
			}
			LogUtils.d(TAG, "time == " + (int) (time / 1000) + ", recording = "
					+ recording + ", isPause = " + isPaused());
			LogUtils.d(TAG, "startTime == " + startTime + ", durationTime == "
					+ durationTime);
			return time;
		}
	}

	/**
	 * Start Recording WakeMode
	 */
	private void startWakeLock(Context context) {
		// Any earlier lock is released first, so at most one lock is held.
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			mWakeLock = null;
		}
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, RecPlay.class
				.getName());
		// With reference counting off, a single release frees the lock however often acquire was
		// called.
		mWakeLock.setReferenceCounted(false);
		LogUtils.i("Start Recording startWakeLock");
		mWakeLock.acquire();
	}

	/**
	 * Release Recording WakeMode
	 */
	private void releaseWakeMode() {
		// Safe to call repeatedly, because the lock is cleared to null after release.
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				LogUtils.i("Stop Recording releaseWakeMode");
				mWakeLock.release();
			}
			mWakeLock = null;
		}
	}

	@Override
	public void onRecordingStarted() {
		super.onRecordingStarted();
		// The lock lives only while recording: started acquires it, and stopped or failed releases
		// it.
		startWakeLock(mContext);
	}

	@Override
	public void onRecordingStopped() {
		super.onRecordingStopped();
		releaseWakeMode();
	}

	@Override
	public void onRecordingFailed(int code, String msg) {
		super.onRecordingFailed(code, msg);
		releaseWakeMode();
	}

}
