/*
 * Holds the options for an alert dialog: title, message, cancelability, whether it is a system
 * alert, and an optional key listener.
 */
package tw.com.valnevel.util;

import android.content.DialogInterface;

public class AlertSetting {
	
	private String mTitle = null;
	private String mMsg;
	/**
	 * Only isCancelable is initialised to true; isSystemAlert defaults to false, so an instance
	 * from the no-argument constructor is cancelable and not a system alert.
	 */
	private boolean isSystemAlert, isCancelable = true;
	private DialogInterface.OnKeyListener mOnKeyListener;
	
	public AlertSetting() {}
	public AlertSetting(String title, String msg, boolean cancelable, boolean systemAlert) {
		mTitle = title;
		mMsg = msg;
		isCancelable = cancelable;
		isSystemAlert = systemAlert;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	
	public String getMsg() {
		return mMsg;
	}
	
	public void setMsg(String mMsg) {
		this.mMsg = mMsg;
	}
	
	public boolean isSystemAlert() {
		return isSystemAlert;
	}
	
	public void setSystemAlert(boolean isSystemAlert) {
		this.isSystemAlert = isSystemAlert;
	}
	
	public boolean isCancelable() {
		return isCancelable;
	}
	
	public void setCancelable(boolean isCancelable) {
		this.isCancelable = isCancelable;
	}
	
	public void setOnKeyListener(DialogInterface.OnKeyListener mOnKeyListener)
	{
		this.mOnKeyListener = mOnKeyListener;
	}
	
	public DialogInterface.OnKeyListener getOnKeyListener()
	{
		return mOnKeyListener;
	}
	
}
