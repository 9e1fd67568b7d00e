/*
 * Extends the platform progress dialog with an optional timeout and with show and dismiss requests
 * passed through a Handler. When a nonzero timeout in seconds is set, each start of the dialog
 * schedules a Timer task. After that many seconds the task posts a message, and the handler calls
 * the listener and then dismisses the dialog. Stopping the dialog cancels the pending timer.
 */
package tw.com.valnevel.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressDialog extends android.app.ProgressDialog {
	
	public static long DEFAULT_TIMEOUT_SECOND = 5;  //5 second
	public static String DEFAULT_TITLE = "Loading...";
	
	private long timeOutSec = 0;
	private TimeOutListener timeOutListener = null;
	
	private Timer timer = null;
	
	
	public ProgressDialog(Context context) {
		super(context);
	}
	
	public ProgressDialog(Context context, int theme) {
		
		super(context,theme);
	}

	/**
	 * A null listener keeps any earlier listener; t is in seconds and takes effect at the next
	 * onStart.
	 */
	public void setTimeOut(long t, TimeOutListener listener) {
		timeOutSec = t;
		if(listener!=null)
			timeOutListener = listener;
	}
	public long getTimeOutSec() {
		return timeOutSec;
	}
	
	public static interface TimeOutListener {
		void onTimeOut(ProgressDialog dialog);
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopTimeOutTimer();
		
	}

	public void stopTimeOutTimer() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Zero turns the timeout off; any earlier timer is cancelled first so that a restart
		// replaces it. For example, 5 schedules the task 5000 ms later.
		if(timeOutSec!=0) {
			stopTimeOutTimer();
			timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					Message msg = mHandler.obtainMessage();
					msg.what = 1;
					mHandler.sendMessage(msg);
				}
			};
			timer.schedule(timerTask, timeOutSec*1000);
		}
	}
	
	/**
	 * The Handler is bound to the looper of the thread that builds the dialog, so the timeout,
	 * show and dismiss all run there; a what of 1 is the timeout, 2 is show and 3 is dismiss.
	 */
	private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
						switch(msg.what) {
							case 1:
								// The listener runs before the dialog is dismissed.
								if(timeOutListener!=null)
									timeOutListener.onTimeOut(ProgressDialog.this);
								ProgressDialog.this.dismiss();
								break;
							case 2:
								ProgressDialog.this.show();
								break;
							case 3:
								ProgressDialog.this.dismiss();
								break;
						}
				}
	};
	
	public void showProgress() {
		Message msg=mHandler.obtainMessage();
		msg.what = 2;
		mHandler.sendMessage(msg);
	}
	
	public void dismissProgress() {
		Message msg=mHandler.obtainMessage();
		msg.what = 3;
		msg.sendToTarget();
	}
	
	/**
	 * A time of 0 leaves the timeout off and ignores the listener.
	 */
	public static ProgressDialog createProgressDialog(Context context, long time, TimeOutListener listener) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		if(time!=0) {
			progressDialog.setTimeOut(time, listener);
		}
		return progressDialog;
	}
	
	
	
}
