package com.brisato.lib.controller;

import com.brisato.lib.feedback.FeedbackData;
import com.brisato.lib.feedback.FeedbackEventData;
import com.brisato.lib.feedback.FeedbackMotorData;

/**
 * Told by FeedbackServiceImpl about every event, motor command and data sync it handles.
 */
public interface DataListener {

	void onEventStarted(FeedbackEventData event);

	void onEventEnded(FeedbackEventData event);

	void onMotorData(FeedbackMotorData data);

	void onFeedbackData(FeedbackData data);
}
