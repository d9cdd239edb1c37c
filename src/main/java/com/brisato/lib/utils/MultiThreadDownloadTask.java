/*
 * Downloads one URL by splitting it into byte ranges that BlockDownloadTask workers fetch in
 * parallel on a fixed pool, all writing into one preallocated file. run probes the length with a
 * GET connection, sizes the file, submits one block per thread, then polls the blocks once a
 * second to sum progress, resubmit failed blocks and report through sendMessage. When every block
 * is done, the file's hash is checked against verifyCode and the file is renamed to filePath. Once
 * run enters its try block, releaseResources runs in the finally. stopTask may come from another
 * thread; it clears isRun, which the polling loop checks.
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class MultiThreadDownloadTask extends DownloadFileTask {
	/**
	 * Both the number of blocks and the pool size; run divides totalSize by it to get blockSize.
	 */
	private int threadCount = 10;
	/**
	 * The initial value is overwritten in run with totalSize / threadCount; the field is kept
	 * mainly for getBundle.
	 */
	private long blockSize = 2 * 1024 * 1024;
	/**
	 * Recomputed from zero on every poll pass as the sum of the blocks' downloadedBytes.
	 */
	private long downloadedSize;
	/**
	 * Seconds since the blocks were submitted, raised to at least 1 so the speed division never
	 * divides by zero.
	 */
	private long usedTime = 0;
	private long currentTime;

	private ExecutorService executor = null;
	/**
	 * Mutated only under this object's monitor in submitBlockTask and stopBlockTasks, but run's
	 * polling loop iterates it without that lock.
	 */
	private ArrayList<BlockDownloadTask> blockTasks = new ArrayList<BlockDownloadTask>();
	
	public MultiThreadDownloadTask(int taskId, String url, String fullFilePath,
			String md5, long downloadedSize, String token) {
		super(taskId, url, fullFilePath, md5, 0, token);
	}
	
	/**
	 * The executor and block list are not copied, so the copy starts with no pool and an empty
	 * block list.
	 */
	public MultiThreadDownloadTask(MultiThreadDownloadTask src) {
		super(src);
		this.blockSize = src.blockSize;
		this.downloadedSize = src.downloadedSize;
		this.usedTime = src.usedTime;
		this.currentTime = src.currentTime;
		this.threadCount = src.threadCount;
	}
	
	/**
	 * Ignores null tasks and an absent or shut-down pool, and refuses a task already in the list
	 * (by equals) so one block is not run twice.
	 */
	private synchronized void submitBlockTask(BlockDownloadTask task) {
		if(task == null || blockTasks == null 
				|| executor == null || executor.isShutdown()) {
			return;
		}
		
		if(blockTasks.contains(task)) {
			GlobalLog.v("already has tasks: " + blockTasks.size());
			return;
		}
		
		blockTasks.add(task);
		executor.execute(task);
	}
	
	/**
	 * Returns null on a malformed URL; run then calls url.toString(), and the resulting exception
	 * is caught by run's outer catch and reported as state -2.
	 */
	private URL parseUrl() {
		URL url = null;
		try {
			url = new URL(this.url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * Iterates a copy so that every block is asked to stop before the live list is cleared.
	 */
	private synchronized void stopBlockTasks() {
        List<BlockDownloadTask> tasks = new ArrayList<BlockDownloadTask>();
        tasks.addAll(this.blockTasks);
        for (BlockDownloadTask t : tasks) {
            if (t != null) {
                t.stopTask();
            }
        }
        this.blockTasks.clear();
	}
	
	/**
	 * Pauses each block but leaves it in the list, so releaseResources can still stop it later.
	 */
	private synchronized void notifyBlockTasks() {
        List<BlockDownloadTask> tasks = new ArrayList<BlockDownloadTask>();
        tasks.addAll(this.blockTasks);
        for (BlockDownloadTask t : tasks) {
            if (t != null) {
                t.pause();
            }
        }
	}

	/**
	 * Blocks are stopped before shutdownNow interrupts the pool threads, then termination is
	 * awaited in 10-second rounds; an interrupt ends the wait early. The working file is deleted
	 * unless state is 103, which run sets only after the rename has succeeded.
	 */
	private void releaseResources() {
	    stopBlockTasks();
		if(executor != null) {
			executor.shutdownNow();
			try {
				while(!executor.awaitTermination(10, TimeUnit.SECONDS)) {
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			executor = null;
		}
		if(mDownloadFile != null && mDownloadFile.exists() && state != 103) {
			boolean res = mDownloadFile.delete();
			GlobalLog.e("Delete download file: " + mDownloadFile.getAbsolutePath() + "\ndel res:" + res);
		} else {
			GlobalLog.e("Del file is not existed: " + (mDownloadFile != null ? mDownloadFile.getAbsolutePath() : "null"));
		}
	}
	
	/**
	 * Removes siblings whose names start with f's name and end in ".temp"; for "app.apk" it
	 * removes "app.apk.3.temp" but leaves "app.apk".
	 */
	private static void deleteTempFiles(File f) {
		File dir = f.getParentFile();
		if(dir.isDirectory()) {
			File[] files = dir.listFiles();
			if(files != null && files.length != 0) {
				for(File child : files) {
					if(child.getName().startsWith(f.getName())
							&& child.getName().endsWith(".temp")) {
						GlobalLog.i("DEL FILE: " + child.getName());
						child.delete();
					}
				}
			}
		}
	}
	
	@Override
	public void setManager(NetworkTaskManager manager) {
		super.setManager(manager);
	}

	@Override
	public Bundle getBundle() {
		Bundle bundle = super.getBundle();
		if(bundle == null) {
			bundle = new Bundle();
		}
		bundle.putLong("block_size", blockSize);
		bundle.putLong("current_size", downloadedSize);
		bundle.putLong("used_time", usedTime);
		bundle.putLong("current_time", currentTime);
		bundle.putLong("single_count", threadCount);
		return bundle;
	}

	@Override
	public void run() {
	    Log.e("MuliteDownloadFileTask", "START-MULITE-DOWNLOAD");
	    // A stop requested before start returns without reporting and without running the cleanup
	    // in the finally.
	    if (isReqStop) {
	        GlobalLog.w("HAS REQ STOP");
	        return;
	    }
        if (manager == null) {
            Log.e("MuliteDownloadFileTask", "WHY Manager is null?");
            state = -2;
            sendMessage();
            return;
        }
        isRun = true;
		try {
			state = 100;
			sendMessage();
			URL url = parseUrl();
			GlobalLog.v("DOWNLOAD URL:" + url.toString());
			long t = System.currentTimeMillis();
			// The probe only reads the content length; the server reports -1 when the length is
			// unknown. Any failure sets it to -1, so the check below fails the task. this.url is
			// replaced by the connection's URL before the blocks are built from it.
			try {
				HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();
				urlcon.setConnectTimeout(5 * 1000);
				urlcon.setRequestMethod("GET");
				this.url = urlcon.getURL().toString();
				totalSize = urlcon.getContentLength();
				urlcon.disconnect();
			} catch (ProtocolException e) {
				totalSize = -1;
				e.printStackTrace();
			} catch (IOException e) {
				totalSize = -1;
				e.printStackTrace();
			}
			long ct = System.currentTimeMillis();
			GlobalLog.v("GET FILE LENGTH TIME: " + (ct - t) + "ms");
			if(totalSize <= 0) {
				state = -2;
				sendMessage();
				return;
			}

			if(mDownloadFile == null) {
				mDownloadFile = createSDFileIncludeDir();
				if(mDownloadFile == null) {
					state = -2;
					sendMessage();
					return;
				}
			}

			// Preallocating the full length lets each block seek to its own range and write
			// independently; "rwd" writes content through to storage on every update.
			RandomAccessFile raf = new RandomAccessFile(mDownloadFile, "rwd");
			try {
				raf.setLength(totalSize);
			} finally {
				raf.close();
			}
			
			// Example: totalSize 10,000,005 with 10 threads gives blockSize 1,000,000, so block 0
			// covers 0..999,999. The last block starts at 9,000,000 and ends at totalSize, which
			// takes in the 5 leftover bytes.
			blockSize = totalSize / threadCount;

			if(executor == null) {
				executor = Executors.newFixedThreadPool(threadCount);
			}
			long start, end;
			for(int i = 0; i < threadCount; i++) {
				start = i * blockSize;
				end = (i + 1) * blockSize - 1;
				if(i == threadCount - 1) {
					end = totalSize;
				}
				// new block task
				BlockDownloadTask task = new BlockDownloadTask(i, this.totalSize,
						this.url, mDownloadFile, start, end);
				submitBlockTask(task);
			}
			state = 101;
			sendMessage();
			int lastPercent = 0;

			long t1 = System.currentTimeMillis();
			boolean complete = false;
			// Polls until every block is done or isRun is cleared by stopTask or by a failure.
			while(!complete && isRun) {
				int completeTask = 0;
				downloadedSize = 0;
				Iterator<BlockDownloadTask> iterator = blockTasks.iterator();
				while(iterator.hasNext()) {
					BlockDownloadTask task = iterator.next();
					if(!isRun) {
						return;
					}
					// A failed block is resubmitted straight to the pool because it is already in
					// blockTasks. retryCount is decremented first, so the whole download fails
					// with state -2 once it reaches 0.
					if(task.failed && isRun && !task.completed && executor != null) { // has failed
						GlobalLog.e("FOUND FAILED TASK: " + task.id);
						task.failed = false;
						task.retryCount--;
						if(task.retryCount <= 0) {
							state = -2;
							sendMessage();
							return;
						}
						executor.execute(task);
					} else {
						downloadedSize += task.downloadedBytes;
						if(task.completed) {
							completeTask++;
						}
					}
				}
				copySize = downloadedSize;
				// Integer percent: for example, 5,242,880 of 10,485,760 bytes gives 50. The loop
				// ends when percent hits 100 or when every block reports completed.
				percent = (int) (downloadedSize * 100 / totalSize);

				complete = (percent == 100 || completeTask == blockTasks.size());
				currentTime = System.currentTimeMillis();
				
				usedTime = (int) ((currentTime - t1) / 1000);
				if (usedTime == 0) {
					usedTime = 1;
				}
				
				// Speed in KB/s: 3,145,728 bytes after 3 seconds gives 1024.
				downloadSpeed = (int) (downloadedSize / usedTime) / 1024;
				
				GlobalLog.v("download percent: " + percent + " speed: " + downloadSpeed + " compCount: " + completeTask);
				state = 102;
				// A message is sent only when percent rises, so listeners get at most one update
				// per whole percent, and at most one per second.
				if ((percent - lastPercent) > 0) {
				    sendMessage();
				}
				lastPercent = percent;
				Thread.sleep(1000);
			}
			
			if(!isRun) {
				return;
			}
			// verify file hash
			String md5 = FileHashUtil.computeHash(mDownloadFile);
			
			boolean checked = false;
			
			// The check passes when either hash is null or has 3 characters or fewer, or when the
			// two hashes match. Only a mismatch of two longer strings fails, with state -3, and
			// clears isRun.
			if(md5 == null || verifyCode == null
					|| verifyCode.length() <= 3 || md5.length() <= 3
					|| TextUtils.equals(verifyCode, md5)) {
				checked = true;
			} else {
				checked = false;
				state = -3;
				GlobalLog.e("DOWNLOAD NO PASS VERIFY: NET->" + verifyCode + " CUR->" + md5);
				sendMessage();
				this.isRun = false;
			}
			
			if(checked && isRun) {
				GlobalLog.i("DOWNLOAD PASS VERIFY");
				File f = new File(filePath);
				chmod777(f);
				// A failed rename throws, so the catch reports -2 and the finally deletes the
				// working file.
				if(!mDownloadFile.renameTo(f)) {
					throw new IOException("rename failed: " + f.getAbsolutePath());
				}
				state = 103;
				percent = 100;
				sendMessage();
				
				// delete temp download files
				deleteTempFiles(f);
			}
		} catch (Exception e) {
			e.printStackTrace();
			state = -2;
			sendMessage();
		} finally {
			releaseResources();
		}
	}
	@Override
	public void stopTask() {
	    GlobalLog.e("MultiDownloadTask REQ STOP TASK" + token);
	    this.isRun = false;

	    notifyBlockTasks();
	    super.stopTask();
	}
}
