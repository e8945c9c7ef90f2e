/*
 * Checks the device readings of AppJNIHelper and WifiUtils against values fed through Robolectric
 * shadows. Each test starts the app afresh with AppHost, so the static fields AppActivity fills in
 * onCreate are set. It then changes the telephony, connectivity, wifi or build shadows before
 * calling the static helpers. The md5 helper computes expected hashes without the app's MD5 class.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xy.util.WifiUtils;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private AppHost host;
    private ShadowTelephonyManager phone;

    @Before
    public void startApp() throws Exception {
        host = AppHost.start(System.out);
        phone = shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /**
     * %032x pads the leading zeros that BigInteger drops, e.g. a digest starting 0x0f still yields
     * 32 characters.
     */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * Only the connection type varies; the subtype is 0 and the network is marked available and
     * connected.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void screenFiguresAreWhatTheActivityMeasured() {
        assertEquals(360, AppJNIHelper.getVisibleViewW());
        assertTrue(AppJNIHelper.getVisibleViewH() > 0 && AppJNIHelper.getVisibleViewH() <= 640);
        assertEquals("360x640", AppJNIHelper.getResolution());
        // The folder exists because onCreate made it under mounted storage.
        File album = new File(AppJNIHelper.getPicturePath());
        assertTrue(album.isDirectory());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), album);
    }

    @Test
    public void operatorNameOnlyWhenTheSimIsReady() {
        phone.setSimOperatorName("Carrier");
        // The operator name is returned only for SIM_STATE_READY; an absent SIM gives "UNKNOWN"
        // even though a name is set.
        phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("UNKNOWN", AppJNIHelper.getISPID());
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals("Carrier", AppJNIHelper.getISPID());
    }

    @Test
    public void networkTypeByWifiAndMobileTable() {
        // Wifi reads as 1; on mobile the telephony network type maps LTE to 4, HSPA to 3, EDGE to
        // 2 and unknown to 0.
        network(ConnectivityManager.TYPE_WIFI);
        assertTrue(AppJNIHelper.isWifi(host.app));
        assertEquals(1, AppJNIHelper.getNetWokType());

        network(ConnectivityManager.TYPE_MOBILE);
        assertFalse(AppJNIHelper.isWifi(host.app));
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(4, AppJNIHelper.getNetWokType());
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals(3, AppJNIHelper.getNetWokType());
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(2, AppJNIHelper.getNetWokType());
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        assertEquals(0, AppJNIHelper.getNetWokType());
    }

    @Test
    public void idsFromThePhone() {
        phone.setDeviceId("356938035643809");
        // With a device id the result is that id followed by exactly 13 digits; with an empty one
        // it becomes subscriber id, underscore, line number, underscore and the 13 digits.
        assertTrue(AppJNIHelper.getUUID2().matches("356938035643809\\d{13}"));
        phone.setDeviceId("");
        phone.setSubscriberId("460001234567890");
        phone.setLine1Number("13800138000");
        assertTrue(AppJNIHelper.getUUID2().matches("460001234567890_13800138000_\\d{13}"));
        assertEquals("13800138000", AppJNIHelper.getPhoneNum());
        // A line number of only spaces counts as missing and gives "UNKNOW".
        phone.setLine1Number("  ");
        assertEquals("UNKNOW", AppJNIHelper.getPhoneNum());

        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setDevice("dev");
        ShadowBuild.setModel("M1");
        ShadowBuild.setVersionRelease("9");
        // The device name joins manufacturer, device and model with tildes; the version is the
        // release string.
        assertEquals("Maker~dev~M1", AppJNIHelper.getDeviceName());
        assertEquals("9", AppJNIHelper.getVersion());
    }

    @Test
    public void macHashUsesTheWifiMacElseTheSystemValues() throws Exception {
        phone.setDeviceId("356938035643809");
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("ab:cd:ef:01:23:45");
        shadowOf(wifi).setConnectionInfo(info);
        // The MAC is upper-cased and the device id appended before hashing.
        assertEquals(md5("AB:CD:EF:01:23:45356938035643809"), WifiUtils.getMD5Mac(host.app, 2));

        // An empty MAC switches to the system values.
        shadowOf(info).setMacAddress("");
        // the system values end with the IMEI, and getMD5Mac appends it once more
        String system = Build.DISPLAY + Build.FINGERPRINT + "Android " + Build.VERSION.RELEASE + Build.MODEL
                + Build.VERSION.SDK_INT + "356938035643809" + "356938035643809";
        assertEquals(md5(system), WifiUtils.getMD5Mac(host.app, 2));

        // newer systems give this fixed MAC to every app: the system values stand in for it
        shadowOf(info).setMacAddress("02:00:00:00:00:00");
        // Drops the trailing device id, leaving the system values with it once.
        String once = system.substring(0, system.length() - "356938035643809".length());
        assertEquals(md5(once), WifiUtils.getMD5Mac(host.app, 2));

        phone.setReadPhoneStatePermission(false);
        // Without READ_PHONE_STATE the device id appears nowhere, so every copy is removed from
        // the expected text.
        assertEquals(md5(once.replace("356938035643809", "")), WifiUtils.getMD5Mac(host.app, 2));
    }

    @Test
    public void cleanPreferencesEmptiesThatFile() {
        SharedPreferences game = host.app.getSharedPreferences("game", Context.MODE_PRIVATE);
        // commit writes synchronously, so both values are stored before the clean.
        game.edit().putString("level", "3").putInt("coins", 50).commit();
        AppJNIHelper.cleanPreferencesXMLJNI("game");
        // getSharedPreferences hands out one cached instance per name, so this object observes the
        // clean.
        assertTrue(game.getAll().isEmpty());
    }
}
