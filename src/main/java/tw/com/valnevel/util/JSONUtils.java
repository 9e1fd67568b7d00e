/*
 * Reads a string by key, giving null for missing or JSON null values, or on any failure.
 */
package tw.com.valnevel.util;

import org.json.JSONObject;

public class JSONUtils {
	
	public static String optString(JSONObject json, String key){
		try{
			return json.isNull(key)?null:json.optString(key);
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
