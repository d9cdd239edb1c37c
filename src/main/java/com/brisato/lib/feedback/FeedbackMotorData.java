/*
 * A motor command held as public fields: motor id, direction, time and pwm.
 */
package com.brisato.lib.feedback;

public class FeedbackMotorData {

	public int id;
	public int direction;
	public long time;
	public float pwm;

	public FeedbackMotorData(int id, int direction, long time, float pwm) {
		this.id = id;
		this.direction = direction;
		this.time = time;
		this.pwm = pwm;
	}
}
