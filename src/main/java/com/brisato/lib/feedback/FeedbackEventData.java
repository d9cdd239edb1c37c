/*
 * One event of a dataId as sent to the feedback service, with its scale and optional drives.
 */
package com.brisato.lib.feedback;

import android.os.Bundle;

public class FeedbackEventData {

	public int dataId;
	public int id;
	public boolean running;
	public float scale;
	public float[] drives;

	public FeedbackEventData(int dataId, int id, float scale, float[] drives) {
		this.dataId = dataId;
		this.id = id;
		this.scale = scale;
		this.drives = drives;
		// New events start running; drives may be null and is then sent as null.
		this.running = true;
	}

	public Bundle getSendBundle() {
		Bundle bundle = new Bundle();
		bundle.putInt("dataId", dataId);
		bundle.putInt("id", id);
		bundle.putBoolean("running", running);
		bundle.putFloat("scale", scale);
		bundle.putFloatArray("drives", drives);
		return bundle;
	}
}
