/*
 * Keeps motion state for each positive data id, forwards feedback events and motor commands to an
 * external service over a binder, and mirrors each outgoing item to an optional local
 * DataListener. bind() must run first: it resolves services for a fixed intent action and binds
 * the first one the ServiceVerifier accepts. FeedbackConnection then fills in remote and reports
 * readiness through OnFeedbackServiceListener. The setters build FeedbackData entries in dataMap,
 * and syncOnce() or the event calls turn them into Bundles for the service. unbind() is final:
 * afterwards the object stays disposed and bind() does nothing.
 */
package com.brisato.lib.feedback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.DataListener;
import com.brisato.lib.controller.ServiceVerifier;

import java.util.List;

public final class FeedbackServiceImpl implements FeedbackService{

	private Context mContext = null;
	/**
	 * Set only by unbind(); once true, bind() and unbind() return at once, so an instance cannot
	 * be bound again.
	 */
	private boolean disposed = false;
	/**
	 * Holds one FeedbackData per data id; the setters create entries lazily, and this class
	 * removes only their events, never the entries.
	 */
	private SparseArray<FeedbackData> dataMap = new SparseArray<FeedbackData>();
	private DataListener dataListener = null;
	private OnFeedbackServiceListener serviceListener = null;
	/**
	 * remote and connection are package-visible so FeedbackConnection can set and clear them;
	 * isServiceEnable() needs both to be non-null.
	 */
	IFeedbackService remote;
	FeedbackConnection connection;
	private ServiceVerifier verifier;
	
	public FeedbackServiceImpl(Context context) {
		mContext = context;
		verifier = new ServiceVerifier(mContext);
	}
	
	public void setDataListener(final DataListener listener) {
		dataListener = listener;
	}

	public void setServiceListener(final OnFeedbackServiceListener listener) {
		serviceListener = listener;
	}

	/**
	 * Returns early while a bind is pending or live, because a non-null connection counts as in
	 * progress even before onServiceConnected arrives.
	 */
	public void bind() {
		if(disposed){
			return;
		}
		disposed = false;
		if(mContext == null){
			GlobalLog.e("Why mContext is null?");
			if(serviceListener != null){
				serviceListener.onFeedbackServiceReady(false);
			}
			return;
		}
		else{
			if(remote != null || connection != null){
				return;
			}
			else{
				PackageManager pm = mContext.getPackageManager();
				Intent intent = new Intent("com.brisato.feedback.service");
				// Matching services are tried in order, and only those whose package passes the
				// verifier are bound; the first successful bindService ends the loop. If nothing
				// matches or nothing is verified, no ready callback is sent.
				List<ResolveInfo> infos = pm.queryIntentServices(intent, 0);
				if(infos != null && infos.size() > 0){
					for(ResolveInfo ri : infos){
						if(ri == null){
							continue;
						}
				        Intent intentTemp = new Intent("com.brisato.feedback.service");
				        ComponentName cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
				        intentTemp.setComponent(cn);
				        // The caller's own package name travels to the service as the packageName
				        // extra.
				        intentTemp.putExtra("packageName", mContext.getPackageName());
				        if(verifier != null){
						    	verifier.setTargetPackage(ri.serviceInfo.packageName);
						    	if(verifier.isVerified()){
							        connection = new FeedbackConnection();
							        boolean result = mContext.bindService(intentTemp, connection, Context.BIND_AUTO_CREATE);
							        if(result){
							        	return;
							        }
							        else{
							        	// A failed bindService clears state and reports false,
							        	// then the loop tries the next candidate, so the listener
							        	// can get false before a later candidate succeeds.
							        	remote = null;
							        	connection = null;
									    if(serviceListener != null){
											serviceListener.onFeedbackServiceReady(false);
										}
							        }
							    }
						    }
					}
				}
			}
		}		
	}

	public void unbind() {
		if(disposed){
			return;
		}
		// Set before unbinding, so repeated calls return early and every later bind() is ignored.
		disposed = true;
		if(mContext != null && connection != null){
			mContext.unbindService(connection);
		}
		remote = null;
		connection = null;
		mContext = null;
	}

	@Override
	public void endEvent(int dataId, int id) {
		FeedbackData data = null;
		if(dataId > 0){
			data = dataMap.get(dataId);
			if(data != null && data.events != null){
				FeedbackEventData eventNew = data.events.get(id);
				if(eventNew != null){
					eventNew.running = false;
					//反馈至Service
					if(isServiceEnable()){
						try {
							remote.endEvent(eventNew.dataId, eventNew.id);
						} 
						catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				if(eventNew != null && dataListener != null){
					dataListener.onEventEnded(eventNew);
				}
			}
			if(data != null){
				data.removeEvent(id);
			}
		}

	}
	
	@Override
	public boolean isServiceEnable(){
		// Both fields are checked because onServiceDisconnected clears only remote and keeps
		// connection, so this reports false until onServiceConnected runs again.
		return remote != null && connection != null;
	}

	@Override
	public void setPoseState(int dataId, float accx, float accy, float accz,
			float px, float py, float pz) {
		// Non-positive ids are ignored; the first call for an id creates its FeedbackData, which
		// the event calls need later.
		if(dataId > 0){
			FeedbackData data = dataMap.get(dataId);
			if(data == null){
				data = new FeedbackData(dataId);
				dataMap.append(dataId, data);
			}
			data.setPoseData(accx, accy, accz, px, py, pz);
		}
	}

	@Override
	public void setSpeed(int dataId, float yaw, float pitch) {
		if(dataId > 0){
			FeedbackData data = dataMap.get(dataId);
			if(data == null){
				data = new FeedbackData(dataId);
				dataMap.append(dataId, data);
			}
			data.setSpeedData(yaw, pitch);
		}
	}
	
	@Override
	public void setSpeed(int dataId, float[] vels, float[] accs) {
		if(dataId > 0){
			FeedbackData data = dataMap.get(dataId);
			if(data == null){
				data = new FeedbackData(dataId);
				dataMap.append(dataId, data);
			}
			// Each array is applied on its own and only when it holds at least three values; a
			// vels of length 4 uses indices 0 to 2 and ignores index 3.
			if(vels != null && vels.length >= 3){
				data.setSpeedData(vels[0], vels[1], vels[2]);
			}
			if(accs != null && accs.length >= 3){
				data.setAccData(accs[0], accs[1], accs[2]);
			}
		}
	}
	
	@Override
	public void startEvent(int dataId, int id, float scaleValue) {
		// Unlike the overload with drives, this does nothing unless the service is bound, and it
		// never creates FeedbackData, so a setter must already have run for dataId. If no event is
		// found the listener still gets a call, with null.
		if(dataId > 0){
			if(isServiceEnable()){
				FeedbackData data = dataMap.get(dataId);
				if(data != null){
					data.addEvent(id, scaleValue);
				}
				FeedbackEventData eventNew = null;
				if(data != null && data.events != null){
					eventNew = data.events.get(id);
					if(eventNew != null){
						//反馈至Service
						if(isServiceEnable()){
							try {
								remote.startEvent(eventNew.getSendBundle());
							} 
							catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
					if(dataListener != null){
						dataListener.onEventStarted(eventNew);
					}
				}
			}
		}
	}
	
	@Override
	public void startEvent(int dataId, int id, float[] drives, float scaleValue) {
		// Records the event and tells the listener whether or not the service is bound; only the
		// remote call depends on the binding.
		if(dataId > 0){
			FeedbackData data = dataMap.get(dataId);
			if(data != null){
				data.addEvent(id, scaleValue, drives);
			}
			FeedbackEventData eventNew = null;
			if(data != null && data.events != null){
				eventNew = data.events.get(id);
				if(eventNew != null){
					if(isServiceEnable()){
						try {
							remote.startEvent(eventNew.getSendBundle());
						} 
						catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				if(dataListener != null){
					dataListener.onEventStarted(eventNew);
				}
			}
		}
	}
	
	@Override
	public boolean startMotor(int id, int direction, long time) {
		// Defaults to full power, a pwm of 1.0.
		return startMotor(id, direction, time, 1.0F);
	}
	
	@Override
	public boolean startMotor(int id, int direction, long time, float pwm) {
		// Checks only remote, not connection; when it is null, neither the listener nor the
		// service is told, and false is returned.
		if(remote == null){
			return false;
		}
		FeedbackMotorData fmd = null;
		if(dataListener != null){
			fmd = new FeedbackMotorData(id, direction, time, pwm);
			dataListener.onMotorData(fmd);
		}
		boolean result = false;
		try {
			// Type 0 starts the motor, and stopMotor sends type 1 through this same call; a
			// RemoteException leaves result false.
			result = remote.startMotor(id, direction, 0, time, pwm);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public void stopMotor(int id, int direction) {
		if(remote == null){
			return;
		}
		FeedbackMotorData fmd = null;
		if(dataListener != null){
			// The listener gets a stop record with zero time and zero pwm.
			fmd = new FeedbackMotorData(id, direction, 0L, 0.0F);
			dataListener.onMotorData(fmd);
		}
		try {
			remote.startMotor(id, direction, 1, 0L, 0.0F);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void syncFeedbackData(FeedbackData[] data) {
		// Without a listener nothing happens, not even the send to the service; every element must
		// be non-null, because getSendBundle is called on each one.
		if(data != null && dataListener != null){
			Bundle[] bundles = new Bundle[data.length];
			for(int i = 0; i < data.length; i ++){
				dataListener.onFeedbackData(data[i]);
				bundles[i] = data[i].getSendBundle();
			}
			if(isServiceEnable()){
				try {
					remote.sendBundles(bundles);
				}
				catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void syncOnce() {
		// Every entry is sent to the service, but only entries with isUse set go to the listener;
		// an empty map still sends an empty array.
		Bundle[] bundles = new Bundle[dataMap.size()];
		FeedbackData fd = null;
		for(int i = 0; i < dataMap.size(); i ++){
			fd = dataMap.valueAt(i);
			bundles[i] = fd.getSendBundle();
			if(dataListener != null && fd.isUse){
				dataListener.onFeedbackData(fd);
			}
		}
		if(isServiceEnable()){
			try {
				remote.sendBundles(bundles);
			}
			catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Receives binder callbacks for the connection made in bind() and writes the outer instance's
	 * fields directly.
	 */
	final class FeedbackConnection implements ServiceConnection{

		private FeedbackServiceImpl owner = null;
		
		public FeedbackConnection(){
			owner = FeedbackServiceImpl.this;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// asInterface gives null for a null binder; in that case both fields are cleared so a
			// later bind() can start over, and the listener gets false.
			owner.remote = IFeedbackService.Stub.asInterface(service);
			boolean success = owner.remote != null;
			if(!success){
				owner.remote = null;
				owner.connection = null;
			}
			if(owner.serviceListener != null){
				owner.serviceListener.onFeedbackServiceReady(success);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			owner.remote = null;
			if(owner.serviceListener != null){
				owner.serviceListener.onFeedbackServiceReady(false);
			}
		}
		
	}
}
