/*
 * Schedules network tasks on two pools and relays their state to listeners through a Handler.
 * Ordinary tasks go into taskQueue and are started only from its head: addTask starts one when the
 * queue was empty, and onTaskStateChanged drops a finished task and starts the new head. Download
 * tasks skip the queue and go into downloadList, running on a three-thread pool, so up to three
 * run at once. A task is refused when an equal task is held, or when an unfinished task holds the
 * same token. destroy stops everything and shuts both pools; after that, addTask and
 * addDownloadTask refuse new work.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.brisato.lib.controller.GlobalLog;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.conn.util.InetAddressUtils;

class NetworkTaskManager {

	/**
	 * Runs queued tasks; the fixed pool of 3 runs download tasks, which caps concurrent downloads
	 * at three.
	 */
	private ExecutorService cachedExecutor = Executors.newCachedThreadPool();
	private ExecutorService fileExecutor = Executors.newFixedThreadPool(3);
	/**
	 * Supplies a URL for a queued task whose url is still null when it is started.
	 */
	private UrlProvider urlProvider;
	Context mContext;
		
	/**
	 * The head is the task being run, or next to run; it stays in the queue until removeFromQueue
	 * polls it.
	 */
	protected LinkedList<NetworkTask> taskQueue;
	protected final ArrayList<DownloadFileTask> downloadList =
			new ArrayList<DownloadFileTask>();

	List<DownloadProgressListener> progressListeners;
	List<TaskStateListener> stateListeners;
	private List<TaskEventListener> eventListeners;
	private Handler mHandler;
	/**
	 * Static, so it is shared by every manager instance; sListLock is used only by cancelTask.
	 */
	private static Object lock = new Object();
	private static Object sListLock = new Object();

	private NetworkTaskManager(Context context, Handler handler) {
		taskQueue = new LinkedList<NetworkTask>();
		mHandler = handler;
		mContext = context;
				
		progressListeners = new ArrayList<DownloadProgressListener>();
		stateListeners = new ArrayList<TaskStateListener>();
		eventListeners = new ArrayList<TaskEventListener>();
	}
	
	public NetworkTaskManager(Context context, Handler handler,
	        UrlProvider defaultUrlProvider) {
	    this(context, handler);
	    urlProvider = defaultUrlProvider;
	}
	
	/**
	 * Reports false when there is no active network.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null) {
			return false;
		}
		return info.isConnected();
	}
	
	/**
	 * True only for a connected Wi-Fi or Ethernet network, or for an active network whose subtype
	 * is LTE.
	 */
	public static boolean isHighSpeedNetwork(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		if (netInfo == null) {
			return false;
		}
		boolean result = false;
		if (netInfo.isConnected()
				&& (netInfo.getType() == ConnectivityManager.TYPE_WIFI
				|| netInfo.getType() == ConnectivityManager.TYPE_ETHERNET
				|| netInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE)) {
			result = true;
		}
		return result;
	}

	/**
	 * Calls getWifiApState by reflection. Values above 10 are reduced by 10 before being compared
	 * with WIFI_STATE_ENABLED, so 13 is compared as 3. Any reflection failure yields false.
	 */
	public static boolean isWifiApEnabled(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int result = 0;
		try {
			Method method = wm.getClass().getMethod("getWifiApState");
			result = (Integer) method.invoke(wm);
			GlobalLog.e("AP STATE: " + result);
			if (result > 10) {
			    result -= 10;
			}
			return result == WifiManager.WIFI_STATE_ENABLED;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Removes the task from both collections under the shared lock; the result is always true.
	 */
	private synchronized boolean removeTask(NetworkTask task) {
		synchronized (lock) {
			if(taskQueue != null) {
				taskQueue.remove(task);
			}
			if(downloadList != null) {
				downloadList.remove(task);
			}
		}
		return true;
	}
	
	/**
	 * Returns the first non-loopback IPv4 address starting with "192.168" as soon as it is seen.
	 * Otherwise it returns the first other IPv4 address found, and null if there is none or if
	 * SocketException is thrown.
	 */
	public static String getLocalIp() {
		String result = null;
		try {  
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			List<String> tempIps = new ArrayList<String>();
			while (en.hasMoreElements()) { 
				NetworkInterface nif = en.nextElement();
				Enumeration<InetAddress> inet = nif.getInetAddresses();  
				while (inet.hasMoreElements()) {  
					InetAddress ip = inet.nextElement();
					if (!ip.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ip  
							.getHostAddress())) { 
						if (ip.getHostAddress().startsWith("192.168")) {
							return ip.getHostAddress();
						} else {
							GlobalLog.v("ADD CHECK IP: " + ip.getHostAddress());
							tempIps.add(ip.getHostAddress());
						}
					}

				} 
			}
			
			if (tempIps.size() > 0) {
				return tempIps.get(0);
			}
				
		} catch (SocketException e) {  
		    e.printStackTrace();  
		}
		return result;
	}

    public void onTaskStateChanged(int taskId, final NetworkTask task) {
        // These states end a task: it is dropped from the queue or the download list, and only a
        // queued task starts the next head.
        switch (task.state) {
        case 103:
        case -1:
        case 0:
        case -3:
        case -2:
            removeFromQueue(task);
            if (task.isBelongsContinQueue)
                startNextTask();
            break;
        default: break;
        }
        // Downloads are reported through notifyProgress. Other tasks are copied first, so
        // listeners on the handler thread see the state as it was when the change happened.
        if (task instanceof DownloadFileTask) {
            notifyProgress((DownloadFileTask) task);
        } else if (mHandler != null) {
            final NetworkTask snapshot = new NetworkTask(task);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(stateListeners.size() == 0) {
                        return;
                    }

                    // Copies the listeners so that one can add or remove listeners while being
                    // called.
                    List<TaskStateListener> listeners = new ArrayList<TaskStateListener>();
                    listeners.addAll(stateListeners);
                    Iterator<TaskStateListener> iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        TaskStateListener listener = iterator.next();
                        if (listener != null) {
                            listener.onStateChanged(snapshot.taskId, snapshot.token,
                                    snapshot.state, snapshot);
                        }
                    }
                }
            });
        }
    }
	
	/**
	 * Duplicate checks run before the lock is taken. A priority task goes in front of the current
	 * head. A task is started here only when it is the sole entry; otherwise it waits until
	 * earlier tasks finish.
	 */
	public synchronized void addTask(NetworkTask task, boolean isPriority) {
		if(task == null || taskQueue == null || cachedExecutor == null) {
			return;
		}
		if(taskQueue.contains(task)
				|| this.downloadList.contains(task)
				|| hasActiveTask(task.token)) {
			GlobalLog.e("REPEAT TASK: " + task);
			return;
		}
		synchronized (lock) {
			if(isPriority) {
			    taskQueue.addFirst(task);
			} else {
			    taskQueue.addLast(task);
			}
			task.isBelongsContinQueue = true;
			GlobalLog.d("ADD TASK: " + task + " LIST SIZE: " + taskQueue.size());
			if (taskQueue.size() == 1) {
				startNextTask();
			}
		}
	}
	public void addProgressListener(DownloadProgressListener listener) {
		progressListeners.add(listener);
	}
	
	public void addEventListener(TaskEventListener listener) {
		eventListeners.add(listener);
	}
	
	public void addStateListener(TaskStateListener listener) {
		stateListeners.add(listener);
	}
	
	/**
	 * Downloads bypass the queue and execute at once on fileExecutor. isBelongsContinQueue is
	 * false, so finishing one does not start a queued task. The manager is attached before
	 * execution so the task can report state. Returns false for a duplicate or a closed pool.
	 */
	public synchronized boolean addDownloadTask(DownloadFileTask task) {
		if (task == null || downloadList == null || fileExecutor == null
				|| fileExecutor.isShutdown()) {
			return false;
		}
		synchronized (lock) {
			if (this.downloadList.contains(task)
					|| this.taskQueue.contains(task)
					|| hasActiveTask(task.token)) {
				GlobalLog.e("REPEAT DOWNLOAD TASK: " + task);
				return false;
			}
			task.isBelongsContinQueue = false;
			task.addPara("sdk_version", "261");
			task.addPara("driver",
			        BrisatoConfig.getInstance().IS_DRIVER ? "1" : "0");
			task.setManager(this);
			this.downloadList.add(task);
		}
		fileExecutor.execute(task);
		return true;
	}
	
	/**
	 * Passes the live task, not a copy, so listeners read whatever values it holds when the
	 * Runnable runs on the handler thread.
	 */
	public void notifyProgress(final DownloadFileTask task) {
		if(mHandler != null) {
			mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(progressListeners.size() == 0) {
							return;
						}
						List<DownloadProgressListener> listeners = new ArrayList<DownloadProgressListener>();
						listeners.addAll(progressListeners);
						Iterator<DownloadProgressListener> iterator = listeners.iterator();
						while(iterator.hasNext()) {
							DownloadProgressListener listener = iterator.next();
							if(listener != null) {
								listener.onProgress(task.taskId, task.state, task);
							}
						}
					}
				});
		}
	}

	/**
	 * Matches by equals against a copy of both collections, then stops the stored instance. If
	 * that instance was the queue head, the next queued task is started before it is removed from
	 * both collections.
	 */
	public synchronized void cancelTask(NetworkTask task) {
	    List<NetworkTask> tasks = new ArrayList<NetworkTask>();
	    tasks.addAll(this.taskQueue);
	    tasks.addAll(this.downloadList);
		synchronized (sListLock) {
			int index = tasks.indexOf(task);
			if (index >= 0) {
			    NetworkTask t = tasks.get(index);
			    if (t != null) {
			        t.stopTask();
                    if (t.isBelongsContinQueue) {
                        if (removeFromQueue(t)) {
                            startNextTask();
                        }
                    }
                    removeTask(t);
			    }
			}
		}
	}
	
	public void removeProgressListener(DownloadProgressListener listener) {
		progressListeners.remove(listener);
	}
	
	public void removeStateListener(TaskStateListener listener) {
		stateListeners.remove(listener);
	}
	
	/**
	 * Peeks rather than polls: the head stays queued while it runs and is removed later by
	 * removeFromQueue.
	 */
	public synchronized void startNextTask() {
		if(taskQueue == null) {
			return;
		}
		
		synchronized (lock) {
            NetworkTask task = taskQueue.peek();
            if (task == null || cachedExecutor == null
                    || cachedExecutor.isShutdown()
                    || cachedExecutor.isTerminated()) {
                GlobalLog.d("task is list is empty");
                return;
            }
            // A head already in state 100, 101 or 102 is left alone so that it is not executed
            // twice.
            if (task.state == 100 || task.state == 101 || task.state == 102) {
                GlobalLog.d("task is running: " + task);
                return;
            }

            if (task.url == null && urlProvider != null) {
                task.url = urlProvider.getUrl(task.taskId);
            }
            // deliver sdk version
            task.addPara("sdk_version", "261");
            task.addPara("driver",
                    BrisatoConfig.getInstance().IS_DRIVER ? "1" : "0");
            // attach this manager for state callbacks
            task.setManager(this);
            GlobalLog.v("============= PREPARE TO START TASK ============== "
                    + taskQueue.size());
            GlobalLog.v(task.toString());
            cachedExecutor.execute(task);
        }
	}
	
	/**
	 * Tasks are stopped before the pools shut down. shutdown refuses new work but lets running
	 * tasks end. Nulling the handler stops later notifications from being posted.
	 */
	public void destroy() {
		stopQueuedTasks();
		stopDownloadTasks();
		if(cachedExecutor != null) {
			cachedExecutor.shutdown();
			cachedExecutor = null;
		}
		if(fileExecutor != null) {
			fileExecutor.shutdown();
			fileExecutor = null;
		}
		if(progressListeners != null) {
			progressListeners.clear();
		}
		if(stateListeners != null) {
			stateListeners.clear();
		}
		if(eventListeners != null) {
			eventListeners.clear();
		}
		mHandler = null;
	}
	
	/**
	 * Stops each queued task through a copy, then empties the queue; the stopped tasks are not
	 * restarted.
	 */
	public synchronized void stopQueuedTasks() {
		if(taskQueue == null || taskQueue.size() <= 0) {
			return;
		}
		synchronized (lock) {
            List<NetworkTask> tempList = new ArrayList<NetworkTask>();
            tempList.addAll(this.taskQueue);
            Iterator<NetworkTask> iterator = tempList.iterator();
            while (iterator.hasNext()) {
                NetworkTask task = iterator.next();
                task.stopTask();
            }
            if (taskQueue.size() != 0) {
                taskQueue.clear();
            }
        }
	}
	
	/**
	 * Guarded only by the shared lock, not by this instance's monitor; the local list shadows the
	 * field so each task can be stopped while the field is cleared afterwards.
	 */
	public void stopDownloadTasks() {
		if(downloadList == null || downloadList.size() <= 0) {
			return;
		}
		synchronized (lock) {
            List<DownloadFileTask> downloadList = new ArrayList<DownloadFileTask>();
            downloadList.addAll(this.downloadList);
            Iterator<DownloadFileTask> iterator = downloadList.iterator();
            while (iterator.hasNext()) {
                DownloadFileTask task = iterator.next();
                task.stopTask();
            }
            if (this.downloadList.size() != 0) {
                this.downloadList.clear();
            }
        }
	}
	
	/**
	 * Compares by identity and returns true only when the task was the head, which tells the
	 * caller to start the next one. A removal elsewhere in the queue, or from downloadList,
	 * returns false.
	 */
	public boolean removeFromQueue(NetworkTask task) {
		synchronized (lock) {
			if (taskQueue != null) {
				NetworkTask t = taskQueue.peek();
				if (t == task) {
					GlobalLog.v("remove head");
					taskQueue.poll();
					return true;
				} else {
					GlobalLog.v("remove NO head");
					taskQueue.remove(task);
				}
			}
			if (downloadList.remove(task)) {
				GlobalLog.v("remove from downloadlist");
				return false;
			}
			return false;
		}
	}
	
	/**
	 * The first task carrying this token decides the result, with downloads searched before the
	 * queue. States -2, 103, 0 and -1 count as inactive, so a finished task with the same token
	 * does not block a new one.
	 */
	public boolean hasActiveTask(String token) {
		if (token == null) {
			return false;
		}
		List<NetworkTask> tempList = new ArrayList<NetworkTask>();
		tempList.addAll(downloadList);
		tempList.addAll(taskQueue);
		Iterator<NetworkTask> iterator = tempList.iterator();

		while (iterator.hasNext()) {
			NetworkTask t = iterator.next();
			if (t.token != null && t.token.equals(token)) {
			    if (t.state == -2
			            || t.state == 103
			            || t.state == 0
			            || t.state == -1) {
			        return false;
			    }
                return true;
            }
		}
		return false;
	}
	
	/**
	 * Returns the first task with this token in any state, searching downloads before the queue; a
	 * null token returns null.
	 */
	public NetworkTask findTask(String token) {
	    if (token == null) {
	        return null;
	    }
        List<NetworkTask> tempList = new ArrayList<NetworkTask>();
        tempList.addAll(downloadList);
        tempList.addAll(taskQueue);
        Iterator<NetworkTask> iterator = tempList.iterator();

        while (iterator.hasNext()) {
            NetworkTask t = iterator.next();
            if (t.token != null && t.token.equals(token)) {
                return t;
            }
        }
        
        return null;
	}
}
