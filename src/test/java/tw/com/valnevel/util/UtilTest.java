/*
 * Checks EZLog output and muting, Debug's stack trace text, JSONParcelable round trips,
 * JSONUtils.optString, the OnlyID device values and WaitDone's waiting. The logs helper flattens
 * ShadowLog entries into "priority/tag: message" strings so a whole run of log calls can be
 * compared as one list.
 */
package tw.com.valnevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private static List<String> logs() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			lines.add(item.type + "/" + item.tag + ": " + item.msg);
		}
		return lines;
	}

	@Test
	public void logsUnderTagsAndMutes() {
		ShadowLog.clear();
		// Tagged with the simple class name, Object; the static calls are tagged with their
		// calling class, UtilTest.
		EZLog log = EZLog.newInstance(Object.class, true);
		log.d("x", (byte) 0x0f, new byte[] { 1, (byte) 0xab });
		EZLog.dGlobal("g");
		EZLog.dd("h");
		log.setDebug(false);
		log.i("muted");
		log.w("warn");
		EZLog.setGlobalDebug(false);
		try {
			EZLog.vv("muted");
			EZLog.ww("warn");
		} finally {
			// The global flag is static, so it is restored here or later tests would stay muted.
			EZLog.setGlobalDebug(true);
		}
		// Arguments are joined with a space after each, and bytes print as lowercase hex: (byte)
		// 0x0f as 0f and {1, 0xab} as 01ab. With debug off, i and vv are dropped but w and ww
		// still log.
		assertEquals("[" + Log.DEBUG + "/Object: x 0f 01ab , " + Log.DEBUG + "/UtilTest: g , " + Log.DEBUG + "/UtilTest: h , "
				+ Log.WARN + "/Object: warn , " + Log.WARN + "/UtilTest: warn ]", logs().toString());
	}

	@Test
	public void stackTraceCarriesMessage() {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			Debug.printStackTrace("here", 7);
		} finally {
			System.setErr(err);
		}
		// Expects a DebugException whose message is the joined arguments, with printStackTrace
		// itself as the top frame.
		assertTrue(out.toString(), out.toString().contains("DebugException: here 7 \n\tat tw.com.valnevel.util.Debug.printStackTrace"));
	}

	@Test
	public void jsonParcelRoundTripListAndUnreadableParcel() throws Exception {
		Parcel parcel = Parcel.obtain();
		new JSONParcelable(new JSONObject("{\"a\":1}")).writeToParcel(parcel, 0);
		// Rewinds so the read starts where the write began.
		parcel.setDataPosition(0);
		assertEquals(1, JSONParcelable.CREATOR.createFromParcel(parcel).getInt("a"));
		parcel.recycle();

		List<JSONParcelable> list = JSONParcelable.toJSONParcelableList(new JSONArray("[{\"b\":2},{\"b\":3}]"));
		assertEquals(3, list.get(1).getInt("b"));
		// One element that is not an object makes the whole result null, not a shorter list.
		assertNull(JSONParcelable.toJSONParcelableList(new JSONArray("[{},4]")));

		Parcel empty = Parcel.obtain();
		// Reading a parcel with nothing in it gives a wrapper over null rather than an exception.
		assertNull(JSONParcelable.CREATOR.createFromParcel(empty).getJSONObject());
		empty.recycle();

		Parcel twice = Parcel.obtain();
		new JSONParcelable(null).writeToParcel(twice, 0);
		new JSONParcelable(new JSONObject("{\"c\":4}")).writeToParcel(twice, 0);
		twice.setDataPosition(0);
		// Two entries written back to back read out in order, so a null entry keeps the parcel
		// aligned for the next one.
		assertNull(JSONParcelable.CREATOR.createFromParcel(twice).getJSONObject());
		assertEquals(4, JSONParcelable.CREATOR.createFromParcel(twice).getInt("c"));
		twice.recycle();
	}

	@Test
	public void jsonWrapperEqualsItselfAndAWrapperOfTheSameObject() throws Exception {
		JSONObject json = new JSONObject("{\"a\":1}");
		JSONObjectWrapper wrapper = new JSONObjectWrapper(json);
		assertEquals(wrapper, wrapper);
		// The wrapper is equal to a JSONParcelable over the same JSONObject instance.
		assertEquals(wrapper, new JSONParcelable(json));
	}

	@Test
	public void optStringGivesNullForMissingOrJsonNull() throws Exception {
		JSONObject json = new JSONObject("{\"a\":\"x\",\"n\":null}");
		assertEquals("x", JSONUtils.optString(json, "a"));
		// A JSON null gives Java null, the same as a missing key.
		assertNull(JSONUtils.optString(json, "n"));
		assertNull(JSONUtils.optString(json, "missing"));
	}

	@Test
	public void deviceIdentity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("00:11:22:33:44:55");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		// Granted so that OnlyID may read the device id.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

		assertEquals("00:11:22:33:44:55", OnlyID.getWifiMAC(activity));
		assertEquals("356938035643809", OnlyID.getIMEI(activity));
		assertEquals("a1b2c3", OnlyID.getAndroidId(activity));
		String uuid = OnlyID.getUUID();
		assertEquals(uuid, UUID.fromString(uuid).toString());
		// The id survives a parse round trip, so it is in canonical form, and each call makes a
		// new one.
		assertNotEquals(uuid, OnlyID.getUUID());
	}

	@Test
	public void waitDoneWaitsForResultOrTimeout() throws Exception {
		final WaitDone<String> done = new WaitDone<String>();
		Thread worker = new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				done.setResult("ready");
				// The result is set before notifying, so the waiter sees it when it wakes.
				done.completeNotify();
			}
		};
		worker.start();
		// With 0 it waits until completeNotify, here about 100 ms.
		done.waitForComplete(0);
		assertEquals("ready", done.getResult());
		worker.join();

		WaitDone<String> never = new WaitDone<String>();
		long start = System.currentTimeMillis();
		never.waitForComplete(50);
		// Nobody notifies, so it returns after the 50 ms limit with no result.
		assertTrue(System.currentTimeMillis() - start >= 50);
		assertNull(never.getResult());
	}
}
