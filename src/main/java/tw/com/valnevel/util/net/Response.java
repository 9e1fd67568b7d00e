/*
 * Holds a status code, a body and a header map, with helpers that parse the body as a JSON object
 * or array. It has no setters; MultipartUtility.connect builds it through the package-private
 * constructor.
 */
package tw.com.valnevel.util.net;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response 封裝回傳資訊 。
 * 
 */
public class Response {

    private int code;
    private String body;
    private HashMap<String, Object> headers;

    Response(int code, String body, HashMap<String, Object> headers) {
        this.code = code;
        this.body = body;
        this.headers = headers;
    }

    /**
     * A null body is returned as "", so callers never get null.
     */
    public String getBody() {
        return (this.body != null) ? this.body : "";
    }

    /**
     * getBody never returns null, so only an empty body skips parsing; a body that is not a JSON
     * object, such as "[1,2]", prints the JSONException and returns null.
     */
    public JSONObject getBody2JSONObject() {
        String result = getBody();
        if (result != null && result.length() > 0) {
            try {
                return new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public JSONArray getBody2JSONArray() {
        String result = getBody();
        if (result != null && result.length() > 0) {
            try {
                return new JSONArray(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Returns the stored map itself, which is null when MultipartUtility built this response.
     */
    public Map<String, Object> getHeaders() {
        return this.headers;
    }

    /**
     * Looks the key up in the stored map and needs that map to be non-null; with null headers this
     * throws NullPointerException.
     */
    public Object getHeader(String key) {
        return this.headers.get(key);
    }

    public void info() {
        System.out.println("code[" + code + "]");
        System.out.println("body[" + body + "]");
        System.out.println("headers[" + headers + "]");
    }

    /**
     * Same text as info() on one line with no separators, for example
     * code[200]body[ok]headers[null].
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("code[" + code + "]");
        buf.append("body[" + body + "]");
        buf.append("headers[" + headers + "]");
        return buf.toString();
    }
}
