/*
 * Static bridge methods called from native game code, which fall into two kinds. Most pack their
 * arguments into a Message, often with a payload class from MessageHandler, and post it to
 * AppActivity.messageHandler, so the work runs later on that handler's thread rather than on the
 * caller's. The rest answer at once by reading static AppActivity fields, querying Android system
 * services, calling SDKHelper, or reading and writing SharedPreferences files. Notification
 * scheduling keeps one record per notifiID in the NotificationInfoFileName file, with a counter of
 * used slots, before posting the scheduling message. Most methods reach the activity through
 * static AppActivity fields, so those must be set before they are called.
 */
package org.cocos2dx.lua;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.telephony.TelephonyManager;

import org.xy.util.SoundUtil;

public class AppJNIHelper {

    /**
     * Posts an UPDATE message, and the download itself happens later in AppActivity.downloadApp on
     * the handler thread. UpdateMessage stores fileName in its apkName field.
     */
    public static void downloadAppJNI(String fileName, String url, String md5) {
        Message m = new Message();
        m.what = MessageHandler.UPDATE;
        m.obj = new MessageHandler.UpdateMessage(fileName, url, md5);
        AppActivity.messageHandler.sendMessage(m);
    }

    // 获取截图的路径
    public static String getPicturePath() {
        return AppActivity.shotPicturePath;
    }

    /**
     * 退出App
     */
    public static void exitGameJNI() {
        // This only queues EXIT_GAME. The exit happens when the handler runs AppActivity.exitGame,
        // so code after this call still executes.
        AppActivity.messageHandler.sendMessage(AppActivity.messageHandler
                .obtainMessage(MessageHandler.EXIT_GAME));
    }

    public static void restartGameJNI(){
    	// This queues RESTART_GAME for AppActivity.restartGame, so the log line below prints
    	// before the restart runs.
    	AppActivity.messageHandler.sendMessage(AppActivity.messageHandler
                .obtainMessage(MessageHandler.RESTART_GAME));
    	System.err.println("restartGameJNI");
    }

    public static void initNotificationJNI(boolean enable) {
        SharedPreferences settings = AppActivity.instance.getSharedPreferences(AppActivity.NotificationStateFileName,
                Context.MODE_PRIVATE);
        // commit writes synchronously, and its boolean result is ignored. cleanNotificationInfoJNI
        // clears this file too, which removes the flag.
        settings.edit().putBoolean(AppActivity.NOTIFICATION_VISIBLE_KEY, enable).commit();
    }

    /**
     * 通知栏清除之前所有SharedPreference的内容
     */
    public static void cleanNotificationInfoJNI() {
        //NotificationInfoFileName
        SharedPreferences settings = AppActivity.instance.getSharedPreferences(AppActivity.NotificationInfoFileName,
                Context.MODE_PRIVATE);
        // Clearing the info file also drops NOTIFICATION_MAX_KEY, so the next
        // setNotificationWithTimeJNI call starts numbering slots at "1" again. Nothing here
        // cancels alarms already set.
        settings.edit().clear().commit();
        SharedPreferences settings1 = AppActivity.instance.getSharedPreferences(AppActivity.NotificationStateFileName,
                Context.MODE_PRIVATE);
        settings1.edit().clear().commit();
    }

    /**
     * 注册关闭时间的通知
     *
     * @param tickerText 信息栏的标题
     * @param soundIDStr 声音
     * @param title      通知栏中的标题
     * @param content    通知栏内容
     * @param timeArrayStr      第1个当前时间，第2个延迟的时间，第3个重复的时间间隔，以#分隔
     * @param notifiID   通知的ID
     * @param isRepeat   是否重复 true or false
     */
    public static void setNotificationWithTimeJNI(String tickerText, String soundIDStr,
                                                  String title, String content,
                                                   String timeArrayStr, int notifiID, boolean isRepeat){
        // Each scheduled notification is stored under a string key "1".."max" as nine '#'-joined
        // fields, in this order: ticker, soundID, title, content, triggerTime, repeatTime,
        // notifiID, isRepeat, preferencesID. Ticker, title and content are stored Uri-encoded, so
        // no field holds a '#'.
        SharedPreferences settings = AppActivity.instance.getSharedPreferences(
                AppActivity.NotificationInfoFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // This is the highest slot number used so far. It is 0 when the file is new or was
        // cleared, so the first record goes to key "1".
        int notificationMaxIDValue = settings.getInt(AppActivity.NOTIFICATION_MAX_KEY, 0);

        // timeArrayStr must hold at least three '#'-separated integers, or the parsing below
        // throws. For example, "1000#500#60000" gives triggerTime 1500 and repeatTime 60000, and
        // the values are used as given, with no unit conversion.
        String[] timeArray = timeArrayStr.split("#");
        long currTime = Long.parseLong(timeArray[0]);
        long delayTime = Long.parseLong(timeArray[1]);
        long repeatTime = Long.parseLong(timeArray[2]);
        long triggerTime = (currTime + delayTime);
        String isRepeatStr = "false";
        if(isRepeat) isRepeatStr = "true";

        //获取在SharedPreferences中对应的key
        boolean isCanAdd = true;
        String preferencesID= String.valueOf(notificationMaxIDValue + 1);
        // Scans slots 1..max for a record with the same notifiID. If one is found, its slot is
        // reused, so registering an ID again overwrites that record instead of adding a slot.
        // Missing keys read as "" and are skipped.
        for (int i = 1; i <= notificationMaxIDValue ; i++) {

            String key =String.valueOf(i);
            String value = settings.getString(key,"");
            if(value.equals("")) continue;
            String[] sArray = value.split("#");
            if(sArray.length < 5)continue;
            //notifiID在数组中的下标为6，preferencesID的下标为8
            int tempNotifiID = Integer.parseInt(sArray[6]);
            String tempPreferencesID = sArray[8];
            if(tempNotifiID == notifiID){
                isCanAdd = false;
                preferencesID = tempPreferencesID;
                break;
            }
        }
        // A new ID bumps the counter and uses it as the key. For example, max 3 with no match
        // gives slot "4" and stores max 4, while a match at key "2" keeps max 3 and rewrites slot
        // "2".
        if(isCanAdd) {
            notificationMaxIDValue += 1;
            editor.putInt(AppActivity.NOTIFICATION_MAX_KEY, notificationMaxIDValue);
            preferencesID= String.valueOf(notificationMaxIDValue);
        }
        //正式注册消息
        int soundID = SoundUtil.getSoundIDbyStr(soundIDStr);
        String value = Uri.encode(tickerText) +
                "#" + soundID +
                "#" + Uri.encode(title) +
                "#" + Uri.encode(content) +
                "#" + triggerTime +
                "#" + repeatTime +
                "#" + notifiID +
                "#" + isRepeatStr +
                "#" + preferencesID;
        // This is only queued in the editor. Nothing is written until the commit at the end, which
        // also saves any counter change.
        editor.putString(preferencesID, value);
        //设置消息
        Message m = new Message();
        m.what = MessageHandler.NOTIFY_DELAY;
        // The message carries the raw, unencoded texts, while the stored record holds the
        // Uri-encoded ones. The slot key travels as an int.
        m.obj = new MessageHandler.NotificationMessage(tickerText,soundID, title, content,
                triggerTime, repeatTime, notifiID, isRepeatStr, Integer.parseInt(preferencesID));
        AppActivity.messageHandler.sendMessage(m);
        editor.commit();
    }

    /**
     * 取消通知
     */
    public static void cancelNotifiByIDJNI(int notifiID) {
        // Rebuilds a broadcast PendingIntent with request code notifiID, aimed at MsgReceiver with
        // this action. AlarmManager.cancel removes only an alarm whose PendingIntent matches on
        // request code and intent, so these must stay in line with how the alarm was set. The
        // stored preference record is left in place.
        Intent i = new Intent(AppActivity.instance, MsgReceiver.class);
        i.setAction("org.cocos2dx.lua.MsgReceiver");
        PendingIntent sender = PendingIntent.getBroadcast(AppActivity.instance, notifiID, i, Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager am = (AlarmManager) AppActivity.instance.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender); // 取消提醒
    }

    public static void notfiyJNI(String msg) {
        // msg is forwarded as-is to AppActivity.notifyServiceHandler through the handler.
        AppActivity.messageHandler.sendMessage(AppActivity.messageHandler
                .obtainMessage(MessageHandler.ACTIVITY_MSG_NOTIFY, msg));
    }

    // 打开url连接
    public static void openUrlJNI(String url) {
        // The handler later opens the string with an ACTION_VIEW intent in handleOpenUrl.
        AppActivity.messageHandler.sendMessage(AppActivity.messageHandler.obtainMessage(
                MessageHandler.OPEN_URL, url));
    }

    public static void sampleShareJNI(String filePath, String assetFileName, String text) {
        Message m = new Message();
        m.what = MessageHandler.SAMPLE_SHARE;
        // On the handler thread, ShareFileUtil turns assetFileName into a file before
        // ShareUtil.share receives it along with filePath and text.
        m.obj = new MessageHandler.ShareMessage(filePath, assetFileName, text);
        AppActivity.messageHandler.sendMessage(m);
    }

    public static void rateAppJNI(String marketPkgName, String marketActivityName, String appID) {
        Message m = new Message();
        m.what = MessageHandler.RATE_APP;
        m.obj = new MessageHandler.RateMessage(marketPkgName, marketActivityName, appID);
        AppActivity.messageHandler.sendMessage(m);
    }

    // 桌面Toast
    public static void showToastJNI(String text, boolean isSavePicture) {
        Message m = new Message();
        m.what = MessageHandler.SHOW_TOAST;
        // When isSavePicture is true, the handler puts the screen_capture_hint string resource in
        // front of text.
        m.obj = new MessageHandler.ToastMessage(text, isSavePicture);
        AppActivity.messageHandler.sendMessage(m);
    }

    /**
     * 在屏幕中显示WebView
     */
    public static void loadWebViewJNI(String url, float x, float y, float width, float height) {
        Message m = new Message();
        m.what = MessageHandler.LOAD_WEB_MSG;
        // AppActivity.loadWebView reads the url and the float position and size from the
        // WebViewMessage in msg.obj.
        m.obj = new MessageHandler.WebViewMessage(url, x, y, width, height);
        AppActivity.messageHandler.sendMessage(m);
    }

    /**
     * 删除WebView
     */
    public static void removeWebViewJNI() {
        AppActivity.messageHandler.sendMessage(AppActivity.messageHandler
                .obtainMessage(MessageHandler.REMOVE_WEB_MSG));
    }

    /**
     * @return 可视区域的宽度
     */
    public static int getVisibleViewW() {
        return AppActivity.visibleViewW;
    }

    /**
     * @return 可视区域的高度
     */
    public static int getVisibleViewH() {
        return AppActivity.visibleViewH;
    }

    /**
     * @return 手机屏幕的分辨率
     */
    public static String getResolution() {
        return AppActivity.screenResolution;
    }

    //返回运营商的名称
    public static String getISPID() {

        TelephonyManager tm = (TelephonyManager) AppActivity.instance
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Stays "UNKNOWN" when the SIM is not ready or a query throws. A ready SIM may still
        // report an empty operator name, which is returned unchanged.
        String result = "UNKNOWN";
        try {
            if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                result = tm.getSimOperatorName();
            }
        } catch (Exception e) {

        }
        return result;
    }

    //返回网络类型
    public static int getNetWokType() {

        int result = 2;
        // Wi-Fi short-circuits to 1 without asking the telephony service.
        if (isWifi(AppActivity.instance)) {
            result = 1;
        } else {
            TelephonyManager tm = (TelephonyManager) AppActivity.instance
                    .getSystemService(Context.TELEPHONY_SERVICE);
            int nt = 0;
            try {
                // If getNetworkType throws, nt stays 0 (NETWORK_TYPE_UNKNOWN) and the result
                // becomes 0.
                nt = tm.getNetworkType();
            } catch (Exception e) {
            }
            // GPRS, EDGE, CDMA, 1xRTT and IDEN give 2; UMTS, the EVDO revisions, HSDPA, HSUPA,
            // HSPA, EHRPD and HSPAP give 3; LTE gives 4. UNKNOWN and any type not listed here give
            // 0.
            switch (nt) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN://0
                    result = 0;
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS://1
                case TelephonyManager.NETWORK_TYPE_EDGE://2
                case TelephonyManager.NETWORK_TYPE_CDMA://4
                    result = 2;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS://3
                    result = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0://5
                    result = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A://6
                    result = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT://7
                    result = 2;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA://8
                    result = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA://9
                    result = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA://10
                    result = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN://11
                    result = 2;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B://12
                    result = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE://13
                    result = 4;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD://14
                    result = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP://15
                    result = 3;
                    break;
                default:
                    result = 0;
                    break;
            }
        }
        return result;
    }

    public static String getUUID2() {

        TelephonyManager tm = (TelephonyManager) AppActivity.instance
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The IMEI path appends the millisecond time with no separator, so the value differs on
        // every call. A null or empty ID takes the subscriber/phone branch.
        String uuid = tm.getDeviceId();
        if (uuid == null || "".equals(uuid)) {
            // Null subscriber or line numbers concatenate as the text "null", giving for example
            // "null_null_" followed by the milliseconds.
            uuid = tm.getSubscriberId() + "_" + tm.getLine1Number() + "_" + System.currentTimeMillis();
        } else {
            uuid = uuid + System.currentTimeMillis();
        }
        return uuid;
    }


    //获取设备名称
    public static String getDeviceName() {

        String manufacturer = Build.MANUFACTURER;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        // Parts are joined with '~'. For example, MANUFACTURER "a", DEVICE "b" and MODEL "c" give
        // "a~b~c", and a part may itself contain spaces.
        String deviceName = manufacturer + "~" + device + "~" + model;
        return deviceName;
    }

    //获取系统版本
    public static String getVersion() {

        return Build.VERSION.RELEASE;
    }

    public static boolean isWifi(Context context) {

        // Returns true only when an active network exists and is of type Wi-Fi. No active network,
        // or an exception from the query, gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = null;
        try {
            activeNetInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {

        }
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    public static void paymentJNI(String msg) {
        // msg rides in obj, and the handler passes the whole Message to SDKHelper.payment.
        Message m = new Message();
        m.what = MessageHandler.PAYMENT_MSG;
        m.obj = msg;
        AppActivity.messageHandler.sendMessage(m);
    }

    public static void pauseVideoJNI() {
    }

    public static void resumeVideoJNI() {
    }

    // 停止视频
    public static void stopVideoJNI() {
        // Video start and stop use runOnUiThread rather than messageHandler. It runs the Runnable
        // at once when already on the UI thread and posts it otherwise.
        AppActivity.instance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AppActivity.instance.stopVideo();
            }
        });
    }

    // 播放视频
    public static void playVideoJNI(final String videoName) {
        AppActivity.instance.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AppActivity.instance.startVideo(videoName);
            }
        });
    }

    public static void openLogin() {
        // This and the three calls below only post a code with no payload, and MessageHandler
        // forwards each code to the matching SDKHelper method.
        AppActivity.messageHandler.sendMessage(AppActivity.messageHandler.obtainMessage(MessageHandler.DH_OPEN_LOGIN));

    }

    public static void openLogOut() {
        AppActivity.messageHandler.sendMessage(AppActivity.messageHandler.obtainMessage(MessageHandler.DH_OPEN_LOGOUT));
    }

    public static void openBindAccount() {
        AppActivity.messageHandler.sendMessage(AppActivity.messageHandler.obtainMessage(MessageHandler.DH_OPEN_BIND_ACCOUNT));
    }

    public static void checkMobileIsBind() {
        AppActivity.messageHandler.sendMessage(AppActivity.messageHandler.obtainMessage(MessageHandler.DH_CHECK_MOBILE_IS_BIND));
    }

    //是否为游客的判断，游客返回0
    public static int isTourist() {
        // Inverts the SDK's boolean, so a tourist gives 0 and any other state gives 1.
        return SDKHelper.getInstance().isTourist() ? 0 : 1;
    }

    //唯一值的接口，用于玩家的唯一识别
    public static String getUniqueValue() {
        // Answered synchronously by SDKHelper on the caller's thread, unlike the posted account
        // actions above.
        return SDKHelper.getInstance().getUniqueValue();
    }

    //sdk登入的信息
    public static String getLoginInfo() {
        return SDKHelper.getInstance().getLoginInfo();
    }

    public static void onHomeJNI() {
        // Queues ON_HOME for AppActivity.onHome.
        AppActivity.messageHandler.sendMessage(AppActivity.messageHandler
                .obtainMessage(MessageHandler.ON_HOME));
    }

    // 清除XML中的信息
    public static void cleanPreferencesXMLJNI(String xmlName) {
        //获取到文件
        SharedPreferences settings = AppActivity.instance.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        //编辑
        SharedPreferences.Editor editor = settings.edit();
        // Removes every key in the file named xmlName, and the commit below writes it
        // synchronously.
        editor.clear();
        //提交
        editor.commit();
    }

    // 开启防沉迷信息
    public static void openAntiAddiction() {
        // Only sets a static flag on SDKHelper, and no message is posted here.
        SDKHelper.doSdkAntiAddiction = true;
    }

    //获取玩家手机号
    public static String getPhoneNum() {

        String PhoneNum = "";
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) AppActivity.instance
                    .getSystemService(Context.TELEPHONY_SERVICE);

            PhoneNum = mTelephonyMgr.getLine1Number();

            // Returns "UNKNOW" when the number is null, blank after trimming, or the lookup
            // throws. Otherwise the raw value is returned untrimmed.
            if (PhoneNum == null || PhoneNum.trim().equals("")) {
                PhoneNum = "UNKNOW";
            }
        } catch (Exception e) {

            PhoneNum = "UNKNOW";
        }

        return PhoneNum;
    }

    // 提交用户信息
    public static void submitExtendDataJNI(final String info) {
        Message m = new Message();
        // info rides in obj, and the handler passes the whole Message to
        // SDKHelper.submitExtendData.
        m.what = MessageHandler.SUBMIT_EXTEND_DATA_MSG;
        m.obj = info;
        AppActivity.messageHandler.sendMessage(m);
    }

}
