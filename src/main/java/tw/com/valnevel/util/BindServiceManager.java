/*
 * Binds Android services by action name and caches each live binding in a static map so that later
 * requests reuse it. doBindService hands back a cached binder at once. Otherwise it binds on a new
 * thread that blocks until onServiceConnected stores the binding, then posts to a static Handler
 * that delivers the binder. A disconnect removes the entry and binds again with the last callback.
 * Entries stay until unbindService or stopService removes them.
 */
package tw.com.valnevel.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/***
 * 此class管理service,因為此class會保存資源,<br> 若app停止使用service的話請使用BindServiceManager.<br>
 * unbindService Or BindServiceManager.stopService<br> 的method來解除綁定
 * */
@Deprecated
public class BindServiceManager {

	private BindServiceManager() {}
	
	private static String CLASSTAG = BindServiceManager.class.getSimpleName();
	
	/**
	 * Entries are added only in onServiceConnected and removed only by unbindService.
	 */
	private static Map<String, BinderConnect> hash = Collections.synchronizedMap(new HashMap<String, BindServiceManager.BinderConnect>());

	static class BinderConnect {
		public BinderCallback binderCallback;
		public ServiceConnection connection;
		public IBinder binder;

		private BinderConnect() {}

		/**
		 * Unbinds through the stored callback's context; doBindService replaces that callback with
		 * the newest caller on a cache hit.
		 */
		public void unbindService() {
			binderCallback.getApplicationContext().unbindService(connection);
		}
	}

	public interface BinderCallback {

		public Context getApplicationContext();

		public void onBinder(String serviceName, IBinder binder);
	}

	public interface BinderDisconnectedCallback extends BinderCallback {

		public void onBinderDisconnected(String serviceName);
	}

	/***
	 * 異步的方式bind service<br> 回傳IBinder前會先執行onBinder的method
	 * 
	 * @param serviceName
	 */
	public static void doBindService(final BinderCallback bindercb,
			final String serviceName) {
		BinderConnect bcObj = hash.get(serviceName);
		// A hit calls onBinder on the calling thread. A miss calls it later on the Handler's
		// thread, or on the worker thread with a null binder if binding fails.
		if (bcObj == null) {
			Log.v(CLASSTAG, "bind service " + serviceName);
			// A worker thread is used because bindServiceSync blocks until the connection arrives.
			new Thread() {
				public void run() {
					if (bindServiceSync(bindercb, serviceName)) {
						// The callback travels in msg.obj and the name in the Bundle, and
						// handleMessage looks the binder up again in the map.
						Message msg = mHandler.obtainMessage(0, bindercb);
						Bundle bundle = new Bundle();
						bundle.putString("serviceName", serviceName);
						msg.setData(bundle);
						msg.sendToTarget();
					} else {
						Log.w(CLASSTAG, serviceName + " is not installed.");
						bindercb.onBinder(serviceName, null);
					}
				}
			}.start();
		} else {
			bcObj.binderCallback = bindercb;
			Log.v(CLASSTAG, "get old service");
			bindercb.onBinder(serviceName, bcObj.binder);
		}
	}

	/**
	 * Created without a Looper, so it uses the Looper of the thread on which this class is first
	 * initialised, and onBinder runs there.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String serviceName = bundle.getString("serviceName");
			BinderConnect bcObj = hash.get(serviceName);
			BinderCallback bindercb = (BinderCallback) msg.obj;
			// If the entry was removed between the post and now, the callback is not called.
			if (bcObj != null) {
				bindercb.onBinder(serviceName, bcObj.binder);
			}
			msg.obj = null;
		}
	};

	/**
	 * Synchronized on the class, so only one bind waits at a time, and a name already in the map
	 * returns true at once.
	 */
	private static synchronized boolean bindServiceSync(
			final BinderCallback binderCallback, final String serviceName) {
		if (hash.containsKey(serviceName)) {
			return true;
		}
		final BinderConnect bcObj = new BinderConnect();
		Context context = binderCallback.getApplicationContext();
		ServiceConnection serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				Log.i(CLASSTAG, "onServiceConnected " + serviceName);
				bcObj.binderCallback = binderCallback;
				bcObj.binder = service;
				bcObj.connection = this;
				// The put must come before notifyAll so that the waiting thread finds the entry
				// when it wakes.
				hash.put(serviceName, bcObj);
				synchronized (this) {
					this.notifyAll();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				if (hash.containsKey(serviceName)) {
					// Removes the entry, then binds again with the last stored callback, which
					// receives the new binder once it connects.
					BinderConnect bcObj = unbindService(serviceName);
					Log.i(CLASSTAG, "onServiceDisconnected " + serviceName);
					if (bcObj != null) {
						doBindService(bcObj.binderCallback, serviceName);
					}
				}
			}
		};
		// Flag 0 does not create the service, so startService follows. A false return sends the
		// caller the null-binder branch.
		if (context.bindService(new Intent(serviceName),
				serviceConnection, 0)) {
			context.startService(new Intent(serviceName));
			try {
				synchronized (serviceConnection) {
					// The map is checked inside the lock so the thread does not wait for a
					// connection that already arrived; an interrupt ends the wait and still
					// returns true.
					if (hash.get(serviceName) == null) {
						serviceConnection.wait();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the removed binding, or null when the name is not in the map.
	 */
	public static BinderConnect unbindService(String serviceName) {
		BinderConnect bcObj = hash.get(serviceName);
		if (bcObj != null) {
			bcObj.unbindService();
			return hash.remove(serviceName);
		}
		return null;
	}

	/***
	 * Unbinds and forgets the stored binding, and stops the service.
	 * 
	 * @param context
	 * @param serviceName
	 */
	public static void stopService(Context context, String serviceName) {
		unbindService(serviceName);
		context.stopService(new Intent(serviceName));
	}

}
