/*
 * Callback receiving a task id, token, state code and the task.
 */
package com.brisato.lib.utils;

public interface TaskStateListener {

	void onStateChanged(int taskId, String token, int state, NetworkTask task);
}
