/*
 * Produces an MD5-hashed device identifier. getMD5Mac asks getMacFromDevice for a MAC; that method
 * may switch Wi-Fi on, poll for the address and switch it back off. When it reads no MAC, it
 * returns the build-property string from GetSystemValue instead. getMD5Mac hashes that system
 * string directly for the two placeholder MACs and appends the IMEI to anything else before
 * hashing. All members are static and hold no state.
 */
package org.xy.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class WifiUtils {
	// 取MAC地址并做MD5，取不到时改用系统信息
	public static String getMD5Mac(Context context, int tryTime) {
		// Never empty: getMacFromDevice falls back to GetSystemValue, whose text always includes
		// "Android ".
		String mac = getMacFromDevice(context, tryTime);
		// 新系统不给出真实MAC，只返回固定的02:00:00:00:00:00
		if ("00:00:00:00:00:00".equals(mac) || "02:00:00:00:00:00".equals(mac)) {
			mac = GetSystemValue(context);
		}else{
			// Any other value gets the IMEI appended, including the system string getMacFromDevice
			// falls back to; a null device id appends the text "null".
			mac=mac+GetPhoneIMEI(context);
		}
		return MD5.getMd5(mac);
	}

	private static String getMacFromDevice(Context context, int tryTime) {
		String mac = null;
		// get wifiManager
		WifiManager wifiManager = null;
		try {
			// A failing lookup is swallowed and leaves wifiManager null, which skips straight to
			// the fallback.
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		} catch (Exception e) {

		}

		// ok to this step after get wifiManager
		if (wifiManager != null) {
			// first try get mac
			mac = tryGetMAC(wifiManager);
			if (!TextUtils.isEmpty(mac)) {
				// done
			} else {
				// open wifi, that will take few time
				// try up to tryTime times, waiting 200ms between tries
				boolean isOkWifi = tryOpenWifi(wifiManager);
				// With tryTime 3 the address is read up to three times, with 200 ms waits before
				// the second and third, so at most 400 ms asleep. tryTime 0 reads nothing here yet
				// still toggles Wi-Fi.
				for (int i = 0; i < tryTime; i++) {
					if (i != 0) {
						try {
							// Blocks the calling thread.
							Thread.sleep(200);
						} catch (InterruptedException e) {
							// An interrupt is logged and polling continues.
							e.printStackTrace();
						}
					}
					mac = tryGetMAC(wifiManager);
					if (!TextUtils.isEmpty(mac)) {
						break;
					}

				}
				// Wi-Fi is turned off only when this method turned it on, leaving the user's
				// setting as found.
				if (isOkWifi) {
					tryCloseWifi(wifiManager);
				}

			}
		}
		if (mac != null) {
			mac = mac.trim();

		}
		if (TextUtils.isEmpty(mac)) {
			// A missing or whitespace-only MAC falls back to the build-property string, so the
			// result is never null.
			mac = GetSystemValue(context);
		}
		return mac;
	}

	/**
	 * 打开wifi，返回是不是做了尝试打开，当原始没有open，就会做尝试。
	 * 
	 * @param wifiManager
	 * @return 是否由此处打开了wifi
	 */
	private static boolean tryOpenWifi(WifiManager wifiManager) {
		boolean softOpenWifi = false;

		int stateWifi = wifiManager.getWifiState();

		// An ENABLING radio counts as on, so it is neither toggled nor later closed.
		if (stateWifi == WifiManager.WIFI_STATE_ENABLED
				|| stateWifi == WifiManager.WIFI_STATE_ENABLING) {

		} else {
			// soft open wifi
			wifiManager.setWifiEnabled(true);
			// Set whenever enabling was requested; the result of setWifiEnabled is not checked.
			softOpenWifi = true;
		}
		return softOpenWifi;
	}

	private static void tryCloseWifi(WifiManager wifiManager) {
		wifiManager.setWifiEnabled(false);
	}

	/**
	 * 读取MAC地址，去空格并转大写，取不到时返回null
	 * 
	 * @param wifiManager
	 * @return MAC地址或null
	 */
	private static String tryGetMAC(WifiManager wifiManager) {
		String mac = null;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getMacAddress())) {
			mac = wifiInfo.getMacAddress();
			mac = mac.trim();
			// Locale.ENGLISH keeps upper-casing independent of the device language.
			mac = mac.toUpperCase(Locale.ENGLISH);
		}

		return mac;
	}

	/**
	 * 取系统版本显示号
	 * 
	 * @return String
	 */
	private static String GetSystemDisplay() {
		return Build.DISPLAY;
	}

	private static String GetSystemVersionRelease() {
		return "Android " + Build.VERSION.RELEASE;
	}

	private static String GetSystemFingerprint() {
		return Build.FINGERPRINT;
	}

	private static String GetPhoneModelName() {
		return Build.MODEL;
	}

	private static String GetAndroidSDKCode() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	private static String GetPhoneIMEI(Context context) {
		try {
			TelephonyManager mTelephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception, such as a missing permission or no telephony service, yields an empty
			// string; a null id is returned as is.
			return mTelephonyManager.getDeviceId();
		} catch (Exception e) {
			// 无电话服务或无权读取设备号时不取设备号
			return "";
		}
	}

	/**
	 * Fields are joined without separators in a fixed order; reordering them would change every
	 * hash built from this value.
	 */
	private static String GetSystemValue(Context context) {
		String sysValue = GetSystemDisplay() + GetSystemFingerprint()
				+ GetSystemVersionRelease() + GetPhoneModelName()
				+ GetAndroidSDKCode() + GetPhoneIMEI(context);
		if (sysValue != null) {
			sysValue = sysValue.trim();
		}
		if (TextUtils.isEmpty(sysValue)) {
			sysValue = sysValue + System.currentTimeMillis();
		}

		return sysValue;
	}

}
