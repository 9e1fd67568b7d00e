package tw.com.valnevel.example;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.valnevel.oauth2.WebAPIConfigure;
import tw.com.valnevel.util.JSONUtils;
import tw.com.valnevel.util.net.URLCodec;
import tw.com.valnevel.util.phoneutil.PhoneUtil;

/** What an app sees when it calls a few of the library's jobs; run with mvn -q test -Dtest=Example. */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		WebAPIConfigure configure = new WebAPIConfigure();
		configure.setClientIdWithSecrect("id", "secret");
		System.out.println("Authorization: Basic " + configure.getAuthorization());
		System.out.println("Phone: " + PhoneUtil.format("0912 345 678", "886"));
		System.out.println("URL-encoded: " + URLCodec.encodeUTF8("台北 101"));
		System.out.println("optString of JSON null: " + JSONUtils.optString(new JSONObject("{\"a\":null}"), "a"));
	}
}
