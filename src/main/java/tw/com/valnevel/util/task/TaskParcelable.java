/*
 * Base class for parcelable Android tasks. It carries a cid, a creation time, a session sid and a
 * retry count, and exec runs the task against a context of type C, reporting through a
 * TaskCallback.
 */
package tw.com.valnevel.util.task;

import android.content.Context;
import android.os.Parcelable;

public abstract class TaskParcelable<C extends Context> implements Parcelable {

	protected long cid;

	protected long createdAt;

	/**
	 * Private, unlike cid and createdAt, so subclasses that write or read their parcel must use
	 * the getter and setter for this field and for retry.
	 */
	private long sessionSid;

	private int retry;

	public long getCid() {
		return this.cid;
	}

	public void setCid(long cid) {
		this.cid = cid;
	}

	public long getCreatedAt() {
		return this.createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public abstract boolean exec(C context, TaskCallback callback);

	public long getSessionSid() {
		return this.sessionSid;
	}

	public void setSessionSid(long sessionSid) {
		this.sessionSid = sessionSid;
	}

	public int getRetry() {
		return this.retry;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}
}
