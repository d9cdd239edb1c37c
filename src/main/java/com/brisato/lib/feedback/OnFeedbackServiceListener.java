/*
 * Receives whether the feedback service is ready for use.
 */
package com.brisato.lib.feedback;

public interface OnFeedbackServiceListener {

	void onFeedbackServiceReady(boolean ready);
}
