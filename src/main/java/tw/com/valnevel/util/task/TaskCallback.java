/*
 * Receives a task's JSON result together with an id and an action name.
 */
package tw.com.valnevel.util.task;

import org.json.JSONObject;

public interface TaskCallback {

	public void onResponse(long id, String action, JSONObject json);
}
