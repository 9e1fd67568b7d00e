/*
 * Wraps an org.json JSONObject and passes each getter, setter and query straight to it, so
 * subclasses can add behaviour around a plain JSON object. The wrapped object is shared, not
 * copied, so changes made through the wrapper show in the object passed in, and the reverse. With
 * a null object, every forwarded call throws a NullPointerException, except toString.
 */
package tw.com.valnevel.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectWrapper {

	/**
	 * May be null; JSONParcelable creates such wrappers when reading fails.
	 */
	protected JSONObject mJSONObject;
	
	public JSONObjectWrapper(JSONObject json){
		mJSONObject = json;
	}
	
	/**
	 * Replaces the wrapped object, and all later calls act on the new one.
	 */
	public void setJSONObject(JSONObject json){
		mJSONObject = json;
	}
	
	public JSONObject getJSONObject(){
		return mJSONObject;
	}
	
	
	
	/*  JSONObject Functions */
	
	public Object get(String name) throws JSONException {
		// The get methods throw JSONException when the key is missing or the value cannot be
		// converted; the opt methods below return a fallback or a default instead.
		return mJSONObject.get(name);
	}
	
	public boolean getBoolean(String name) throws JSONException {
		return mJSONObject.getBoolean(name);
	}
	
	public double getDouble(String name) throws JSONException {
		return mJSONObject.getDouble(name);
	}
	
	public int getInt(String name) throws JSONException {
		return mJSONObject.getInt(name);
	}
	
	public JSONArray getJSONArray(String name) throws JSONException {
		return mJSONObject.getJSONArray(name);
	}
	
	public JSONObject getJSONObject(String name) throws JSONException {
		return mJSONObject.getJSONObject(name);
	}
	
	public long getLong(String name) throws JSONException {
		return mJSONObject.getLong(name);
	}
	
	public String getString(String name) throws JSONException {
		return mJSONObject.getString(name);
	}
	
	/**
	 * Returns null for a missing key instead of throwing.
	 */
	public Object opt(String name) {
		return mJSONObject.opt(name);
	}
	
	public boolean optBoolean(String name, boolean fallback) {
		return mJSONObject.optBoolean(name,fallback);
	}
	
	/**
	 * Without a fallback, optBoolean gives false, optDouble NaN, optInt and optLong 0, and
	 * optString an empty string.
	 */
	public boolean optBoolean(String name) {
		return mJSONObject.optBoolean(name);
	}
	
	public double optDouble(String name, double fallback) {
		return mJSONObject.optDouble(name, fallback);
	}
	
	public double optDouble(String name) {
		return mJSONObject.optDouble(name);
	}
	
	public int optInt(String name, int fallback) {
		return mJSONObject.optInt(name, fallback);
	}
	
	public int optInt(String name) {
		return mJSONObject.optInt(name);
	}
	
	public JSONArray optJSONArray(String name) {
		return mJSONObject.optJSONArray(name);
	}
	
	public JSONObject optJSONObject(String name) {
		return mJSONObject.optJSONObject(name);
	}
	
	public long optLong(String name, long fallback) {
		return mJSONObject.optLong(name, fallback);
	}
	
	public long optLong(String name) {
		return mJSONObject.optLong(name);
	}
	
	public String optString(String name, String fallback) {
		return mJSONObject.optString(name, fallback);
	}
	
	public String optString(String name) {
		return mJSONObject.optString(name);
	}
	
	/**
	 * put returns the wrapped JSONObject, not this wrapper, so chained calls continue on the raw
	 * object.
	 */
	public JSONObject put(String name, boolean value) throws JSONException {
		return mJSONObject.put(name, value);
	}
	
	public JSONObject put(String name, double value) throws JSONException {
		return mJSONObject.put(name, value);
	}
	
	public JSONObject put(String name, int value) throws JSONException {
		return mJSONObject.put(name, value);
	}
	
	public JSONObject put(String name, long value) throws JSONException {
		return mJSONObject.put(name, value);
	}
	
	/**
	 * Putting a null value removes the key.
	 */
	public JSONObject put(String name, Object value) throws JSONException {
		return mJSONObject.put(name, value);
	}
	
	/**
	 * Nothing is stored when the name or the value is null.
	 */
	public JSONObject putOpt(String name, Object value) throws JSONException {
		return mJSONObject.putOpt(name, value);
	}
	
	public Object remove(String name) {
		return mJSONObject.remove(name);
	}
	
	public boolean has(String name) {
		return mJSONObject.has(name);
	}
	
	@Override
	public String toString() {
		// Concatenation gives the text null when no object is wrapped, instead of throwing.
		return mJSONObject+"";
	}
	
	/**
	 * A key that is added more than once collects its values into an array.
	 */
	public JSONObject accumulate(String name, Object value) throws JSONException {
		return mJSONObject.accumulate(name, value);
	}
	
	public boolean isNull(String name) {
		return mJSONObject.isNull(name);
	}
	
	public Iterator keys() {
		return mJSONObject.keys();
	}
	
	public int length() {
		return mJSONObject.length();
	}
	
	public JSONArray names() {
		return mJSONObject.names();
	}
	
	/**
	 * Values come out in the order of names; the result is null when names is null or empty.
	 */
	public JSONArray toJSONArray(JSONArray names) throws JSONException {
		return mJSONObject.toJSONArray(names);
	}

	@Override
	public boolean equals(Object o) {
		// Another wrapper is unwrapped first, so the two wrapped JSONObjects are what get
		// compared.
		if (o instanceof JSONObjectWrapper) o = ((JSONObjectWrapper) o).mJSONObject;
		return mJSONObject.equals(o);
	}

	@Override
	public int hashCode() {
		// Hashes the same wrapped object that equals compares, keeping the two consistent.
		return mJSONObject.hashCode();
	}
}
