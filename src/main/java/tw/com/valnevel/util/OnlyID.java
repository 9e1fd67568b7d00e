package tw.com.valnevel.util;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

/*This is to manage phone's identity. For example, WifiMAC, IMEI, Android_id, UUID*/

public class OnlyID{
	
	/* ******************************************** Get the WifiMAC ******************************************** */
	static public String getWifiMAC(Activity activity){
		WifiManager wifi = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	
	/* ******************************************** Get the IMEI ******************************************** */
	static public String getIMEI(Activity activity){
		TelephonyManager tM = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		return tM.getDeviceId();
	}
	
	/* ******************************************** Get the Android_id ******************************************** */
	static public String getAndroidId(Activity activity){
		String android_id = Settings.Secure.getString(activity.getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
		// Every call writes the ID to the verbose log.
		Log.v("ola_log","android_id:"+android_id);
		return android_id;
	}
	
	/* ******************************************** Get the UUID ******************************************** */
	/* A new random value is generated on every call. */
	static public String getUUID(){
		return UUID.randomUUID().toString();
	}
}
