/*
 * Shows short-lived overlay views through the WindowManager, with a timed fade-in and fade-out.
 * HUDProgress holds the window manager, the inflater and the delay between fade steps. Its inner
 * ViewWrapper holds one view and its layout params and tracks whether that view is added. The adds
 * and fade steps that show queues run as Runnables on one static HandlerThread, created on first
 * use, and each fade step reschedules itself there as a delayed message. A timed show adds the
 * view, fades it in, and after the given delay fades it out; when alpha reaches zero the view is
 * removed and the wrapper's fields are cleared.
 */
package tw.com.valnevel.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * All instances share the static handler thread, so jobs from every HUDProgress run one at a time
 * in the order they were queued.
 */
public class HUDProgress {
	/**
	 * Delay in milliseconds between fade steps; at the default 10, a 250 ms fade takes about 25
	 * steps. Each step reads it when it reschedules, so a change also affects fades already
	 * running.
	 */
	protected int fadeInOutTime = 10;
	protected WindowManager mWindowManager;
	protected Context mContext;
	protected LayoutInflater mLayoutInflater;
	
	private static HandlerThread myHandlerThread;
	private static Handler myHandler;
	
	public HUDProgress(Context context){
		// The application context is kept when it is non-null, and the window manager comes from
		// it; the inflater below still uses the passed context.
		Context ac = context.getApplicationContext();
		if (ac!=null){
			mContext = ac;
		} else {
			mContext = context;
		}
		mLayoutInflater = LayoutInflater.from(context);
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	}
	
	// Shared background thread on which all queued window jobs are run
	private synchronized static Handler getHandler(){
		// The thread is created lazily and only once; because the static method is synchronized,
		// two callers cannot start two threads.
		if (myHandler == null){
			myHandlerThread = new HandlerThread("HUDProgressHandlerThread");
			myHandlerThread.start();
			myHandler = new Handler(myHandlerThread.getLooper()) {
			    @Override
			    public void handleMessage(Message msg) { 
			        // Messages without an object are dropped; an object that is not a Runnable
			        // would fail the cast with a ClassCastException.
			        if(msg != null && msg.obj != null){
						Runnable job = (Runnable)msg.obj;
						job.run();
					}
			    };
			};
		}
		return myHandler;
	}
	
	public View createView(int layoutResID){
		// The view is inflated with no parent, so the root's XML layout params are not applied and
		// the view is not attached anywhere.
		return mLayoutInflater.inflate(layoutResID, null);
	}
	
	public ViewWrapper createSystemAlert(int layoutResID){
		View view = createView(layoutResID);
		return createSystemAlert(view);
	}
	
	/**
	 * The system-alert params set no not-focusable or not-touchable flag, unlike the default
	 * overlay params. Nothing is added to the window manager until the caller calls show on the
	 * returned wrapper.
	 */
	public ViewWrapper createSystemAlert(View view){
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		params.format = PixelFormat.TRANSPARENT;
		params.gravity = Gravity.TOP | Gravity.LEFT;
		
		ViewWrapper vwrapper = new ViewWrapper(mContext, params);
		
		vwrapper.setView(view);
		
		return vwrapper;
	}
	
	public void setFadeInOutTime(int time){
		fadeInOutTime = time;
	}
	
	/**
	 * Each call makes a new wrapper, and the layout is inflated on the handler thread inside the
	 * queued job; time is the delay in milliseconds before the fade-out.
	 */
	public void show(final int time, final int layoutResID){
		invokeOnUIThread(new Runnable(){
			@Override
			public void run() {
				ViewWrapper vwrapper = new ViewWrapper(mContext);
				vwrapper.setView(layoutResID);
				vwrapper.show(time);
			}
		});
	}
	
	/**
	 * Same flow as the resource variant, with the caller's view in place of an inflated one.
	 */
	public void show(final int time, final View view){
		invokeOnUIThread(new Runnable(){
			@Override
			public void run() {
				ViewWrapper vwrapper = new ViewWrapper(mContext);
				vwrapper.setView(view);
				vwrapper.show(time);
			}
		});
	}
	
	
	/**
	 * As an inner class, the wrapper uses the outer window manager, inflater and fade step delay;
	 * isShowing keeps add and remove to at most once per showing.
	 */
	public class ViewWrapper{
		protected WindowManager.LayoutParams mLayoutParams;
		protected View mView;
		protected boolean isShowing; 
		
		protected int viewWidth = 0;
		protected int viewHeight = 0;
		
		
		/**
		 * The default params make an overlay that cannot take focus or touches, anchored top-left,
		 * allowed past the screen edges, with 8-bit RGBA pixels.
		 */
		public ViewWrapper(Context context){
			
			isShowing = false;
			mLayoutParams = new WindowManager.LayoutParams();
			mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
	        mLayoutParams.format = PixelFormat.RGBA_8888;
	        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		}
		
		/**
		 * The given params are used as they are, and later fades write the alpha field of this
		 * same object.
		 */
		public ViewWrapper(Context context, WindowManager.LayoutParams params){
			isShowing = false;
			mLayoutParams = params;
		}
		
		
		
		public View setView(int layoutResID){
			
			mView = mLayoutInflater.inflate(layoutResID, null);
			
			return mView;
		}
		
		public void setView(View view){
			
			mView = view;
		}
		protected void addToManager(){
			// The flag keeps repeated show calls from adding the same view twice.
			if (!isShowing){
				mWindowManager.addView(mView, mLayoutParams);
				isShowing = true;
			}
		}
		
		public void show(){
			// The new thread only queues the job; the add itself runs on the shared handler
			// thread.
			new Thread(){
				@Override
				public void run() {
					HUDProgress.invokeOnUIThread(new Runnable(){
						@Override
						public void run() {
							addToManager();		
						}	
					});
				}
			}.start();
		}
		
		/**
		 * For example, with a time of 2000 the view is added, fades in over about 250 ms, then
		 * starts a 250 ms fade-out, so it stays visible for roughly 2.25 s.
		 */
		public void show(final int time){
			new Thread(){
				@Override
				public void run() {
					HUDProgress.invokeOnUIThread(new Runnable(){
						@Override
						public void run() {
							// The delay starts counting only after the add and the first fade step
							// are queued. The fade-out then runs on the handler thread too.
							addToManager();
							fadeIn(mView, mLayoutParams);
							HUDProgress.invokeOnUIThreadDelayed(new Runnable(){
								@Override
								public void run() {
									fadeOut(mView, mLayoutParams);	
								}
							}, time);		
						}	
					});
				}
			}.start();
			
		}
		
		public void dismiss(){
			// A second call, or a call after the fade-out has cleared the fields, does nothing.
			if (isShowing && mView != null){
				mWindowManager.removeView(mView);
				isShowing = false;
			}
		}
		
		public View getView(){
			
			return mView;
		}
		
		protected void fadeOut(View notificationView, WindowManager.LayoutParams params){
			// The current alpha is the starting point: a fully opaque view fades from 1, and a
			// view still fading in starts lower and reaches zero sooner.
			long startTime = System.currentTimeMillis();
			fadeOutHandler(notificationView, params, startTime, params.alpha);
		}
		
		protected void fadeOutHandler(final View notificationView,final WindowManager.LayoutParams params, final long startTime, final float startAlpha){
			final long timeNow = System.currentTimeMillis();
			// Alpha falls linearly by 1 per 250 ms from startAlpha; for example, starting from 1,
			// after 100 ms it is 1 - 0.4 = 0.6.
			float alpha = (timeNow - startTime) / 250f;
			alpha = startAlpha - alpha;
			// At or below zero the view is removed, and clearing both fields ends the chain and
			// leaves the wrapper empty.
			if (alpha <= 0 ){
				alpha = 0;
				dismiss();
				mLayoutParams = null;
				mView = null;
				return;
			}
			params.alpha = alpha;
			// The layout update runs as its own queued job, and the next step is scheduled
			// fadeInOutTime ms after that job, only while under 250 ms have passed.
			HUDProgress.invokeOnUIThread(new Runnable(){
				@Override
				public void run() {
					mWindowManager.updateViewLayout( notificationView, params );
					if ((timeNow - startTime) < 250 && params.alpha > 0){
						HUDProgress.invokeOnUIThreadDelayed(new Runnable(){
							@Override
							public void run() {
								fadeOutHandler(notificationView, params, startTime, startAlpha);
							}
						}, fadeInOutTime);
					}
				}
			});
		}
		
		/**
		 * The first step runs fadeInOutTime ms after startTime, so its alpha is already above
		 * zero, for example 10 / 250 = 0.04 at the default.
		 */
		protected void fadeIn(final View notificationView, final WindowManager.LayoutParams params){
			final long startTime = System.currentTimeMillis();
			
			HUDProgress.invokeOnUIThreadDelayed(new Runnable(){
				@Override
				public void run() {
					fadeInHandler(notificationView, params, startTime);		
				}
			}, fadeInOutTime);
		}
		
		protected void fadeInHandler(final View notificationView,final WindowManager.LayoutParams params, final long startTime){
			// Once the view has been dismissed the chain stops, so a fade-out that finishes first
			// also ends the fade-in.
			if (!isShowing){
				return;
			}
			final long timeNow = System.currentTimeMillis();
			// Alpha rises by 1 per 250 ms and is clamped at 1; for example, after 100 ms it is
			// 0.4, and after 300 ms it is 1 and no further step is scheduled.
			float alpha = (timeNow - startTime) / 250f;
			if (alpha>= 1){
				alpha = 1f;
			}
			params.alpha = alpha;
			
			mWindowManager.updateViewLayout( notificationView, params );
			if ((timeNow - startTime) < 250){
				HUDProgress.invokeOnUIThreadDelayed(new Runnable(){
					@Override
					public void run() {
						fadeInHandler(notificationView, params, startTime);
						
					}
				}, fadeInOutTime);
		    }
		}
		
	}
	
	/**
	 * The job runs on the shared handler thread from getHandler, after any jobs queued earlier.
	 */
	private static void invokeOnUIThread(Runnable job){
		Handler handler = getHandler();
		Message msg = handler.obtainMessage();
		msg.obj = job;
		handler.sendMessage(msg);
	}
	
	/**
	 * delayMillis counts from the moment of sending, and jobs due at the same time keep the order
	 * in which they were sent.
	 */
	private static void invokeOnUIThreadDelayed(Runnable job, long delayMillis){
		Handler handler = getHandler();
		Message msg = handler.obtainMessage();
		msg.obj = job;
		handler.sendMessageDelayed(msg,delayMillis);
	}
}
