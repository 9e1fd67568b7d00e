/*
 * Holds the settings for calling a web API with OAuth2: base URL, refresh-token URL, client id and
 * secret, and the Authorization header value. The header value is either set directly or derived
 * in setClientIdWithSecrect, so whichever of the two setters runs last decides it.
 */
package tw.com.valnevel.oauth2;

import tw.com.valnevel.util.Base64;
import tw.com.valnevel.util.net.HttpsReader;

public class WebAPIConfigure {

	private String mBaseUrl;
	private String mRefreshTokenURL;
	private String mAuthorization;
	private String mClientId;
	private String mClientSecret;

	public String getRefreshTokenURL() {
		return mRefreshTokenURL;
	}

	public void setRefreshTokenURL(String refreshTokenURL) {
		this.mRefreshTokenURL = refreshTokenURL;
	}
	
	public String getBaseUrl() {
		return mBaseUrl;
	}

	public void setBaseUrl(String baseUrl, boolean isIgnoreSSL) {
		this.mBaseUrl = baseUrl;
		// HttpsReader.IgnoreSSL() runs only when the flag is set and the URL begins with "https";
		// with the flag set, a null baseUrl throws here.
		if (isIgnoreSSL && mBaseUrl.startsWith("https")) {
			HttpsReader.IgnoreSSL();
		}
	}

	public String getAuthorization() {
		return mAuthorization;
	}

	/***
	 * The Authorization data in Header.
	 * 
	 * @param authorization
	 */
	public void setAuthorization(String authorization) {
		this.mAuthorization = authorization;
	}

	public String getClientId() {
		return mClientId;
	}

	public String getClientSecret() {
		return mClientSecret;
	}

	/***
	 * The Key and Secret should base64-encoding.
	 * 
	 * @param clientId
	 * @param clientSecrect
	 */
	public void setClientIdWithSecrect(String clientId, String clientSecrect) {
		mClientId = clientId;
		mClientSecret = clientSecrect;
		// Joins id and secret with a colon before encoding, so "id" and "sec" give the Base64 of
		// "id:sec".
		String apiKeyAndSecrect = clientId + ":" + clientSecrect;
		mAuthorization = Base64.encode(apiKeyAndSecrect);
	}

}
