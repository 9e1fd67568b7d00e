/*
 * Checks that a client id and secret give a fixed Basic credential, and that setBaseUrl with true
 * lets an HTTPS GET to the local test server return 200.
 */
package tw.com.valnevel.oauth2;

import static org.junit.Assert.assertEquals;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.valnevel.util.net.HttpsReader;
import tw.com.valnevel.util.net.TestServer;

@RunWith(RobolectricTestRunner.class)
public class WebAPIConfigureTest {

	@Test
	public void clientSecretGivesAuthorizationAndIgnoreSslTrustsAnyCertificate() throws Exception {
		WebAPIConfigure configure = new WebAPIConfigure();
		configure.setClientIdWithSecrect("id", "secret");
		assertEquals("aWQ6c2VjcmV0", configure.getAuthorization());

		// The process-wide HTTPS defaults are saved here and restored in finally, so whatever
		// setBaseUrl changes does not carry into other tests.
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		TestServer server = new TestServer(true);
		try {
			configure.setBaseUrl(server.url("/"), true);
			assertEquals(200, new HttpsReader().openGet(server.url("/echo")).getCode());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
			HttpsURLConnection.setDefaultHostnameVerifier(verifier);
			server.stop();
		}
	}
}
