/*
 * Holds a dialog button's title and click listener; both start as null, and the no-argument
 * constructor leaves them that way for the setters to fill.
 */
package tw.com.valnevel.util;

import android.content.DialogInterface;

public class AlertButtonSetting {

	private String mTitle = null;
	private DialogInterface.OnClickListener mListener = null;
	
	public AlertButtonSetting() {}
	public AlertButtonSetting(String title, DialogInterface.OnClickListener listener) {
		mTitle = title;
		mListener = listener;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	
	public DialogInterface.OnClickListener getListener() {
		return mListener;
	}
	
	public void setListener(DialogInterface.OnClickListener mListener) {
		this.mListener = mListener;
	}
	
}
