/*
 * Declares the feedback service calls: events started and ended by dataId and event id, pose and
 * speed updates, motor start and stop, and syncing FeedbackData.
 */
package com.brisato.lib.feedback;

public interface FeedbackService {

	void endEvent(int dataId, int id);

	boolean isServiceEnable();

	void setPoseState(int dataId, float accx, float accy, float accz,
			float px, float py, float pz);

	void setSpeed(int dataId, float yaw, float pitch);

	void setSpeed(int dataId, float[] vels, float[] accs);

	void startEvent(int dataId, int id, float scaleValue);

	void startEvent(int dataId, int id, float[] drives, float scaleValue);

	boolean startMotor(int id, int direction, long time);

	boolean startMotor(int id, int direction, long time, float pwm);

	void stopMotor(int id, int direction);

	void syncFeedbackData(FeedbackData[] data);

	void syncOnce();
}
