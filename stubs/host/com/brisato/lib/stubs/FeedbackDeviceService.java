// Stand-in for the motion-feedback device service (an app of its own that drives the seat or
// controller motors). It only records what the SDK sends it, for the tests and the example.
package com.brisato.lib.stubs;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.brisato.lib.feedback.IFeedbackService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedbackDeviceService extends Service {

	public static final String ACTION = "com.brisato.feedback.service";

	/** One startMotor call; type 0 starts, 1 stops. */
	public static class MotorCommand {
		public final int id;
		public final int direction;
		public final int type;
		public final long time;
		public final float pwm;

		MotorCommand(int id, int direction, int type, long time, float pwm) {
			this.id = id;
			this.direction = direction;
			this.type = type;
			this.time = time;
			this.pwm = pwm;
		}
	}

	public static final List<MotorCommand> sMotorCommands = new CopyOnWriteArrayList<MotorCommand>();
	public static final List<Bundle> sStartedEvents = new CopyOnWriteArrayList<Bundle>();
	/** {dataId, eventId} of each endEvent call. */
	public static final List<int[]> sEndedEvents = new CopyOnWriteArrayList<int[]>();
	/** The array of each sendBundles call. */
	public static final List<Bundle[]> sSentBundles = new CopyOnWriteArrayList<Bundle[]>();

	private final IFeedbackService.Stub mBinder = new IFeedbackService.Stub() {

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public void endEvent(int dataId, int eventId) {
			sEndedEvents.add(new int[] { dataId, eventId });
		}

		@Override
		public void sendBundles(Bundle[] feedbackBundles) {
			sSentBundles.add(feedbackBundles);
		}

		@Override
		public void startEvent(Bundle b) {
			sStartedEvents.add(b);
		}

		@Override
		public boolean startMotor(int id, int direction, int type, long time, float pwm) {
			sMotorCommands.add(new MotorCommand(id, direction, type, time, pwm));
			return true;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
