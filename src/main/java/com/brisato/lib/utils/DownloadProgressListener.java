/*
 * Callback receiving a task id, a state code and the download task.
 */
package com.brisato.lib.utils;

public interface DownloadProgressListener {

	void onProgress(int taskId, int state, DownloadFileTask task);
}
