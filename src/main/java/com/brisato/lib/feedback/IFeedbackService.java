/*
 * Defines the binder contract between FeedbackServiceImpl and the feedback service: four calls,
 * each with a fixed transaction code and a fixed order of parcel fields. Stub is the receiving
 * side: onTransact decodes each transaction and dispatches it to the abstract methods. Stub.Proxy
 * is the sending side: it packs the arguments into a Parcel and calls transact on the remote
 * binder. asInterface chooses between the two, so callers use one interface either way. A change
 * to a code, an argument order or a field type must be made in Proxy and onTransact together.
 */
package com.brisato.lib.feedback;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFeedbackService extends IInterface
{
    public abstract void endEvent(int dataId, int eventId) throws RemoteException;
    public abstract void sendBundles(Bundle[] feedbackBundles) throws RemoteException;
    public abstract void startEvent(Bundle b) throws RemoteException;
    public abstract boolean startMotor(int id, int direction, int type, long time, float pwm) throws RemoteException;
 
    public static abstract class Stub extends Binder implements IFeedbackService
    {
        /**
         * Written as the interface token on every call and checked by enforceInterface on receipt,
         * so both processes must use the same string.
         */
        private static final String DESCRIPTOR = "com.brisato.lib.feedback.IFeedbackService";
 
        /**
         * Proxy and onTransact share these codes; renumbering or reusing one sends a call to the
         * wrong method.
         */
        static final int TRANSACTION_startMotor = 1;
        static final int TRANSACTION_sendBundles = 2;
        static final int TRANSACTION_startEvent = 3;
        static final int TRANSACTION_endEvent = 4;
 
        public static IFeedbackService asInterface(IBinder obj)
        {
            if(obj == null) 
            	return null;
            
            // In the same process the binder is the Stub itself, so its methods are called
            // directly without parceling; across processes a Proxy wraps the binder.
            IInterface localIInterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((localIInterface != null) && ((localIInterface instanceof IFeedbackService)))
            	return (IFeedbackService)localIInterface;
            
            return new IFeedbackService.Stub.Proxy(obj);
        }
 
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
        	switch(code){
        	// Answers the standard descriptor query without checking an interface token.
        	case INTERFACE_TRANSACTION:
        		reply.writeString(DESCRIPTOR);
        		return true;
        	case TRANSACTION_startMotor:
        		data.enforceInterface(DESCRIPTOR);
        		// Reads must follow the write order in Proxy.startMotor: int, int, int, long,
        		// float.
        		int motor = data.readInt();
        		int dire = data.readInt();
        		int type = data.readInt();
        		long time = data.readLong();
        		float pwm = data.readFloat();
        		boolean _result = startMotor(motor, dire, type, time, pwm);
        		reply.writeNoException();
        		// The boolean is sent as 1 or 0 after the no-exception marker.
        		reply.writeInt(_result?1:0);
        		return true;
        	case TRANSACTION_sendBundles:
        		data.enforceInterface(DESCRIPTOR);
        		// A null array written by writeTypedArray comes back here as null.
        		Bundle[] bundles = data.createTypedArray(Bundle.CREATOR);
        		sendBundles(bundles);
        		reply.writeNoException();
        		return true;
        	case TRANSACTION_startEvent:
        		data.enforceInterface(DESCRIPTOR);
        		Bundle eventBundle;
        		// A leading int says whether a Bundle follows; 0 means the caller passed null.
        		if(data.readInt() != 0){
        			eventBundle = Bundle.CREATOR.createFromParcel(data);
        		}
        		else{
        			eventBundle = null;
        		}
        		startEvent(eventBundle);
        		reply.writeNoException();
        		return true;
        	case TRANSACTION_endEvent:
        		data.enforceInterface(DESCRIPTOR);
        		int sensorId = data.readInt();
        		int eventId = data.readInt();
        		endEvent(sensorId, eventId);
        		reply.writeNoException();
        		return true;
        	default:
        		// Unknown codes fall back to Binder's default handling.
        		return super.onTransact(code, data, reply, flags);
        	}
        }
 
        static final class Proxy implements IFeedbackService {
        	
            private IBinder remote;
 
            Proxy(IBinder remote)
            {
                this.remote = remote;
            }
            
			@Override
			public IBinder asBinder() {
				return remote;
			}

			public final void sendBundles(Bundle[] feedbackBundles) throws RemoteException {
				// Both parcels come from the pool and are recycled in finally, even when transact
				// or readException throws.
				Parcel dataParcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try{
					dataParcel.writeInterfaceToken(Stub.DESCRIPTOR);
					dataParcel.writeTypedArray(feedbackBundles, 0);
					remote.transact(TRANSACTION_sendBundles, dataParcel, reply, 0);
					// Rethrows in this process any exception the service recorded in the reply.
					reply.readException();
				}
				finally{
					reply.recycle();
					dataParcel.recycle();
				}
			}

			public final boolean startMotor(int id, int direction, int type, long time, float pwm) throws RemoteException {
				boolean result = false;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try{
					data.writeInterfaceToken(Stub.DESCRIPTOR);
					data.writeInt(id);
					data.writeInt(direction);
					data.writeInt(type);
					data.writeLong(time);
					data.writeFloat(pwm);
					remote.transact(TRANSACTION_startMotor, data, reply, 0);
					reply.readException();
					// Read after readException, matching the order in which onTransact writes the
					// reply.
					result = reply.readInt() != 0;
				}
				finally{
					reply.recycle();
					data.recycle();
				}
				
				return result;
			}

			public final void startEvent(Bundle data) throws RemoteException {
				Parcel dataParcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try{
					dataParcel.writeInterfaceToken(Stub.DESCRIPTOR);
					if(data != null){
						// This flag int matches the read in the startEvent case of onTransact.
						dataParcel.writeInt(1);
						data.writeToParcel(dataParcel, 0);
					}
					else{
						dataParcel.writeInt(0);
					}
					remote.transact(TRANSACTION_startEvent, dataParcel, reply, 0);
					reply.readException();
				}
				finally{
					reply.recycle();
					dataParcel.recycle();
				}
			}

			public final void endEvent(int id, int eventId) throws RemoteException {
				Parcel dataParcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				try{
					dataParcel.writeInterfaceToken(Stub.DESCRIPTOR);
					// Sent as the data id and then the event id, the same order onTransact reads
					// them.
					dataParcel.writeInt(id);
					dataParcel.writeInt(eventId);
					remote.transact(TRANSACTION_endEvent, dataParcel, reply, 0);
					reply.readException();
				}
				finally{
					reply.recycle();
					dataParcel.recycle();
				}
			}
        }
    }
}
