/*
 * Serializable base class for tasks that carry a cid and a creation time, whose exec runs against
 * any Android Context and reports through a TaskCallback.
 */
package tw.com.valnevel.util.task;

import android.content.Context;

import java.io.Serializable;

public abstract class TaskSerializable implements Serializable {

	protected long cid;

	protected long createdAt;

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

	public abstract boolean exec(Context context, TaskCallback callback);
}
