/*
 * Shows toasts from any thread through a lazily created singleton that posts each request to a
 * main-thread Handler. Text toasts by default cancel the previous one, tracked in mToast under
 * mToastLock. View toasts are centred and shown once. The deprecated variant instead re-shows a
 * view toast for a chosen time with a CountDownTimer. The resource-id and format overloads resolve
 * their text and end in the four-argument showTextToast.
 */
package tw.com.valnevel.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

public class ELToastUtility {

	private static ELToastUtility sInstance;

	private Object mToastLock = new Object();
	private Object mShowToastLock = new Object();
	private Toast mToast;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private CountDownTimer mTimer = null;

	private ELToastUtility() {
	}

	/**
	 * The second check inside the lock stops two racing threads from each creating an instance.
	 */
	public static ELToastUtility getInstance() {
		if (sInstance == null) {
			synchronized (ELToastUtility.class) {
				if (sInstance == null) {
					sInstance = new ELToastUtility();
				}
			}
		}

		return sInstance;
	}

	public void post(Runnable task) {
		mHandler.post(task);
	}

	public void showTextToast(final Context context, final String text,
			final int duration, final boolean cover) {
		Context tempContext = null;
		// Prefers the application context, and only c is captured by the posted task; context
		// itself must not be null.
		if ((tempContext = context.getApplicationContext()) == null) {
			tempContext = context;
		}

		final Context c = tempContext;
		post(new Runnable() {

			@Override
			public void run() {
				// With cover, the last covering toast is cancelled before the new one shows, so
				// rapid calls leave only the latest on screen.
				if (cover) {
					Toast toast = Toast.makeText(c, text, duration);
					synchronized (mToastLock) {
						if (mToast != null) {
							mToast.cancel();
						}
						mToast = toast;
					}
					mToast.show();
				} else {
					Toast.makeText(c, text, duration).show();
				}
			}
		});
	}
	
	public void showTextToastLong(Context context, String text) {
		showTextToast(context, text, Toast.LENGTH_LONG);
	}
	
	public void showTextToastLong(Context context, int resId) {
		showTextToast(context, resId, Toast.LENGTH_LONG);
	}
	
	public void showTextToastShort(Context context, String text) {
		showTextToast(context, text, Toast.LENGTH_SHORT);
	}
	
	public void showTextToastShort(Context context, int resId) {
		showTextToast(context, resId, Toast.LENGTH_SHORT);
	}
	
	public void showTextToastLong(Context context, int resId, Object... formatArgs) {
		showTextToast(context, Toast.LENGTH_LONG, resId, formatArgs);
	}
	
	public void showTextToastShort(Context context, int resId, Object... formatArgs) {
		showTextToast(context, Toast.LENGTH_SHORT, resId, formatArgs);
	}

	public void showTextToast(Context context, int resId, int duration) {
		String text = "";
		if (context != null)
			text = context.getString(resId);

		showTextToast(context, text, duration);
	}
	
	/**
	 * Duration comes before resId here, unlike the three-argument form; formatArgs fill the
	 * string's placeholders.
	 */
	public void showTextToast(Context context, int duration, int resId, Object... formatArgs) {
		String text = "";
		if (context != null)
			text = context.getString(resId, formatArgs);
		showTextToast(context, text, duration);
	}

	/**
	 * Defaults cover to true, so every text overload replaces the previous text toast.
	 */
	public void showTextToast(Context context, String text, int duration) {
		showTextToast(context, text, duration, true);
	}

	public void showViewToast(final Context context, final View view,
			final int duration) {

		Context tempContext = null;
		if ((tempContext = context.getApplicationContext()) == null) {
			tempContext = context;
		}

		final Context c = tempContext;
		post(new Runnable() {

			@Override
			public void run() {
				// View toasts are not stored in mToast, so covering text toasts never cancel them.
				Toast toast = new Toast(c);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setView(view);
				toast.show();
			}
		});
	}

	@Deprecated
	public void showViewToast(final Context context, final View view,
			final long deleyTime, final TimeUnit unit) {

		Context tempContext = null;
		if ((tempContext = context.getApplicationContext()) == null) {
			tempContext = context;
		}

		final Context c = tempContext;
		post(new Runnable() {

			@Override
			public void run() {
				Toast toast = new Toast(c);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setView(view);
				showToast(toast, deleyTime, unit);
			}
		});
	}

	private void showToast(final Toast toast, final long deleyTime,
			final TimeUnit unit) {
		synchronized (mShowToastLock) {

			// Converts the requested time to milliseconds, e.g. 5 SECONDS gives 5000, counted down
			// in 1000 ms ticks.
			long showTime = TimeUnit.MILLISECONDS.convert(deleyTime, unit);

			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();

			// Cancels the earlier timer so that only the latest view toast keeps being re-shown.
			if (mTimer != null)
				mTimer.cancel();

			// Re-show the toast every second to keep it visible for showTime
			mTimer = new CountDownTimer(showTime, 1000) {
				public void onTick(long millisUntilFinished) {
					toast.show();
				}

				public void onFinish() {
					toast.show();
				}
			};
			mTimer.start();
		}
	}
}
