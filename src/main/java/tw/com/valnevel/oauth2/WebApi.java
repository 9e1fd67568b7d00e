/*
 * Gives a caller an API's configuration, its OAuth2 listener for JSON results and its User-Agent,
 * plus compression name constants.
 */
package tw.com.valnevel.oauth2;

import org.json.JSONObject;

public interface WebApi {

	public static final String GZIP = "gzip";
	public static final String DEFLATE = "deflate";

	public WebAPIConfigure getWebAPIConfigure();

	public ValnevelOauth2Listener<JSONObject> getOauth2Listener();

	public String getUserAgent();

}
