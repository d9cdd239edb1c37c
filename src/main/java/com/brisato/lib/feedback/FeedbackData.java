/*
 * Holds one dataId's pose, angle, velocity and acceleration values and its events keyed by event
 * id, and flattens them all into a Bundle for sending.
 */
package com.brisato.lib.feedback;

import android.os.Bundle;
import android.util.SparseArray;

/**
 * The motion state of one dataId and its running events, as sent to the feedback service.
 */
public class FeedbackData {

	public int dataId;
	/** Set once any value has been given. */
	public boolean isUse = false;
	/**
	 * Keyed by event id; adding an id that is already present replaces its event.
	 */
	public SparseArray<FeedbackEventData> events = new SparseArray<FeedbackEventData>();

	/**
	 * All values start at 0 and are sent that way until set.
	 */
	private float mAccx, mAccy, mAccz;
	private float mPx, mPy, mPz;
	private float mYaw, mPitch;
	private float mVx, mVy, mVz;
	private float mAx, mAy, mAz;

	public FeedbackData(int dataId) {
		this.dataId = dataId;
	}

	public void setPoseData(float accx, float accy, float accz, float px, float py, float pz) {
		mAccx = accx;
		mAccy = accy;
		mAccz = accz;
		mPx = px;
		mPy = py;
		mPz = pz;
		isUse = true;
	}

	/**
	 * Sets yaw and pitch, unlike the three-argument overload, which sets the velocity fields.
	 */
	public void setSpeedData(float yaw, float pitch) {
		mYaw = yaw;
		mPitch = pitch;
		isUse = true;
	}

	public void setSpeedData(float x, float y, float z) {
		mVx = x;
		mVy = y;
		mVz = z;
		isUse = true;
	}

	public void setAccData(float x, float y, float z) {
		mAx = x;
		mAy = y;
		mAz = z;
		isUse = true;
	}

	public void addEvent(int id, float scale) {
		addEvent(id, scale, null);
	}

	public void addEvent(int id, float scale, float[] drives) {
		events.put(id, new FeedbackEventData(dataId, id, scale, drives));
	}

	public void removeEvent(int id) {
		events.remove(id);
	}

	/**
	 * Every value is sent whether set or not, with isUse telling whether any was given.
	 */
	public Bundle getSendBundle() {
		Bundle bundle = new Bundle();
		bundle.putInt("dataId", dataId);
		bundle.putBoolean("isUse", isUse);
		bundle.putFloat("accx", mAccx);
		bundle.putFloat("accy", mAccy);
		bundle.putFloat("accz", mAccz);
		bundle.putFloat("px", mPx);
		bundle.putFloat("py", mPy);
		bundle.putFloat("pz", mPz);
		bundle.putFloat("yaw", mYaw);
		bundle.putFloat("pitch", mPitch);
		bundle.putFloat("vx", mVx);
		bundle.putFloat("vy", mVy);
		bundle.putFloat("vz", mVz);
		bundle.putFloat("ax", mAx);
		bundle.putFloat("ay", mAy);
		bundle.putFloat("az", mAz);
		// Events go in as an array of bundles in ascending event id order, since SparseArray keeps
		// its keys sorted; no events give an empty array.
		Bundle[] eventBundles = new Bundle[events.size()];
		for (int i = 0; i < events.size(); i++) {
			eventBundles[i] = events.valueAt(i).getSendBundle();
		}
		bundle.putParcelableArray("events", eventBundles);
		return bundle;
	}
}
