/*
 * Receives alarm and system broadcasts and turns them into local notifications for the game.
 * onReceive first stores the context, the notification manager and a launch PendingIntent in
 * fields. It then takes one of three paths: after boot it reschedules every stored notification,
 * on the restart action it relaunches the activity, and otherwise it reads one notification's
 * extras and hands them to showNotification. showNotification filters by the on/off preference,
 * foreground state, a once-per-day flag for repeating notifications and a five-minute time window.
 * It then posts the notification and prunes stale records from two preference files shared with
 * AppActivity.
 */
package org.cocos2dx.lua;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.dm.cyzz.pushdh.R;

import java.util.Iterator;
import java.util.List;

import org.xy.util.DateUtil;

/**
 * 消息广播 显示定时通知
 *
 */
public class MsgReceiver extends BroadcastReceiver
{
	public static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
    public static final String RESTART_ACTION = "android.intent.action.NEED_RESTART_APP";
    /**
     * Overwritten with the real package name on every onReceive, so appIsTopRunning compares
     * against the running app rather than this initial value.
     */
    private static String APP_PKG_NAME = "com.es.mengmobile";

	/**
	 * Opens AppActivity when a posted notification is tapped; rebuilt on each broadcast.
	 */
	private PendingIntent pending;
	private NotificationManager manager;
	/**
	 * Set at the start of onReceive and read by every other instance method, so those methods
	 * depend on a broadcast having arrived first.
	 */
	private Context myContext;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		myContext = context;
        APP_PKG_NAME = myContext.getPackageName();
		manager = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent curIntent = new Intent(myContext,AppActivity.class);
		// With request code 0 and no flags, repeated calls match and reuse one PendingIntent for
		// the same AppActivity intent.
		pending = PendingIntent.getActivity(myContext, 0, curIntent, 0);

        // Boot clears scheduled alarms, so every stored notification record is scheduled again.
        if (intent.getAction().equals(BOOT_ACTION)) //是否是手机开机启动
        {
            initAllNotification();
        } else if (intent.getAction().equals(RESTART_ACTION)) {
            // NEW_TASK is needed because the activity is started from a receiver context, not from
            // an activity.
            curIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myContext.startActivity(curIntent);
        }
        else
        {
            // Any other action is treated as a scheduled alarm whose extras describe one
            // notification; a missing notifiID defaults to 0, which showNotification ignores.
            int notifiID = intent.getIntExtra("notifiID",0);
            String tickerText = intent.getStringExtra("tickerText");
            int soundID = intent.getIntExtra("soundID",0); // 铃声
            String title = intent.getStringExtra("title");
            String content = intent.getStringExtra("content");
            long triggerTime = intent.getLongExtra("triggerTime",0);
            long repeatTime = intent.getLongExtra("repeatTime",0);
            String isRepeatStr = intent.getStringExtra("isRepeatStr");
            int preferencesID = intent.getIntExtra("preferencesID",0);

            showNotification(notifiID,tickerText,soundID,title,content,triggerTime,repeatTime,isRepeatStr,preferencesID);

        }
	}

    /**
     * For repeating notifications, a preference key of notifiID plus the current date marks that
     * it fired today, so a second alarm on the same day is dropped. One-shot notifications instead
     * remove their stored record via preferencesID once shown.
     */
    public void showNotification(int notifiID, String tickerTextStr,int soundID,String titleStr,String contentStr, long triggerTime, long repeatTime, String isRepeatStr,int preferencesID)
    {
        // Skips when the user turned notifications off, when the game is in the foreground or
        // visible, or when no id was given.
        if(!isNotificationVisible(myContext) || appIsTopRunning() || notifiID == 0)
        {
            return;
        }

        boolean isStaticNotifiRepeat = isRepeatStr.equals("true");

        SharedPreferences prefs = myContext.getSharedPreferences(AppActivity.NotificationStateFileName, Context.MODE_PRIVATE);
        String key = notifiID + "_" + DateUtil.getDateString();
        if(isStaticNotifiRepeat)
        {
            boolean isNotified = prefs.getBoolean(key, false);
            if(isNotified)
            {
                return;
            }
        }

        // The notification is shown only when the scheduled time, or one of its repeats, lies
        // within five minutes of now.
        boolean isVisible = checkNotificationVisible(triggerTime,repeatTime,isStaticNotifiRepeat);
        if(isVisible)
        {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(myContext);
            mBuilder.setSmallIcon(R.drawable.icon_n);

            // An empty or absent ticker falls back to the default ticker resource.
            if(tickerTextStr == null || tickerTextStr.equals(""))
            {
                mBuilder.setTicker(myContext.getResources().getString(R.string.nitifi_default_ticker));
            }
            else
            {
                mBuilder.setTicker(tickerTextStr);
            }

            if(soundID != 0)
            {
                // soundID is used as a resource id inside an android.resource URI; 0 selects the
                // system default sound instead.
                mBuilder.setSound(Uri.parse("android.resource://" + myContext.getPackageName() + "/" + soundID));
            }
            else
            {
                mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            }

            mBuilder.setAutoCancel(true);

            String title = myContext.getResources().getString(R.string.nitifi_default_title);
            // The default body reuses the default ticker string, not a separate resource.
            String content = myContext.getResources().getString(R.string.nitifi_default_ticker);
            if(titleStr != null && !titleStr.equals(""))
            {
                title = titleStr;
            }
            if(contentStr != null && !contentStr.equals(""))
            {
                content = contentStr;
            }

            // Both defaults are substituted first, so this test only fails if the resource strings
            // themselves are empty.
            if(title.length() + content.length() > 0)
            {
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(content);
                mBuilder.setContentIntent(pending);
                manager.notify(notifiID, mBuilder.build());
            }

            if(isStaticNotifiRepeat)
            {
                // Marks today as notified, then deletes this id's flags for earlier days of the
                // same month.
                prefs.edit().putBoolean(key,true).commit();
                removeOverdueRepeatNotifi(key);
            }
            else
            {
                // A shown one-shot notification is finished, so its stored record is removed along
                // with other expired ones.
                removeOverdueSingleNotifi(String.valueOf(preferencesID));
            }
        }
    }


    /**
     * Walks records 1..maxID in the info file; each value is '#'-separated as ticker, sound id,
     * title, content, trigger time, repeat time, notification id, repeat flag and record id.
     * Non-repeating records triggered more than 10 minutes (600,000 ms) ago are removed by their
     * record id, and the current record is removed as well. All removals share one editor and are
     * committed together.
     */
    private void removeOverdueSingleNotifi(String currentPreferencesID)
    {
        SharedPreferences prefs = myContext.getSharedPreferences(AppActivity.NotificationInfoFileName, Context.MODE_PRIVATE);
        int maxID = prefs.getInt(AppActivity.NOTIFICATION_MAX_KEY, 0);

        SharedPreferences.Editor editor = prefs.edit();
        for(int i = 1; i <= maxID; i ++)
        {
            String key = String.valueOf(i);
            String value = prefs.getString(key,"");
            if(!value.equals("")) {
                String[] sArray =  value.split("#");
                if(sArray.length >= 5) {
                    boolean isRepeat = sArray[7].equals("true");
                    if(!isRepeat) {
                        long triggerTime = Long.parseLong(sArray[4]);
                        String preferencesIDStr = sArray[8];
                        if( (DateUtil.getTime() - triggerTime) > 10 * 60 * 1000 )
                        {
                            editor.remove(preferencesIDStr);
                        }
                    }
                }
            }
        }
        editor.remove(currentPreferencesID);
        editor.commit();
    }

    /**
     * Splits the date key on underscores into id, year, month and day, and clears this id's flags
     * for day 1 up to the day before. For a day part of 4, keys for days 1, 2 and 3 of that year
     * and month are removed; earlier months are not reached. Day numbers are rebuilt as plain
     * integers.
     */
    private void removeOverdueRepeatNotifi(String key)
    {
        SharedPreferences prefs = myContext.getSharedPreferences(AppActivity.NotificationStateFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String[] keyArray =  key.split("_");
        String notifiID = keyArray[0];
        String year = keyArray[1];
        String month = keyArray[2];
        String day = keyArray[3];
        int dayValue = Integer.parseInt(day);
        for(int j = 1; j < dayValue; j ++)
        {
            String tempKey = notifiID +"_"+ year +"_"+ month +"_"+ j;
            boolean isNotified = prefs.getBoolean(tempKey, false);
            if(isNotified) {
                editor.remove(tempKey);
            }
        }
        editor.commit();
    }

    /**
     * One-shot: visible when |now - triggerTime| is under five minutes. Repeating: counts elapsed
     * repeat periods at now-5min and now+5min, and if the floors differ, some triggerTime +
     * k*repeatTime lies in that ten-minute window. Example: trigger 0, repeat 3,600,000 ms, now
     * 3,599,000 gives 3,299,000/3,600,000 flooring to 0 and 3,899,000/3,600,000 flooring to 1, so
     * it is shown.
     */
    public boolean checkNotificationVisible(long triggerTime, long repeatTime, boolean isRepeat)
    {
        long currentTime = DateUtil.getTime();

        long FiveMinute = 5 * 60 * 1000;// 5分钟
        if(isRepeat)
        {
            float minT = ((currentTime - FiveMinute) - triggerTime);
            float maxT = ((currentTime + FiveMinute) - triggerTime);

            float minK = minT/repeatTime;
            float maxK = maxT/repeatTime;
            if(Math.floor(minK) != Math.floor(maxK))
            {
                return true;
            }

        } else {

            if(Math.abs(currentTime - triggerTime) < FiveMinute) {
                return true;
            }

        }
        return false;
    }

    public boolean appIsTopRunning() {
        ActivityManager am = (ActivityManager) myContext.getSystemService(Context.ACTIVITY_SERVICE);
        // From API 21 on, process importance is checked, and the first process named like the
        // package decides the result; older versions read the top task from getRunningTasks.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am
                    .getRunningAppProcesses();
            if (appProcesses == null)
                return false;
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (APP_PKG_NAME.equals(appProcess.processName)) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                ComponentName topActivity = tasks.get(0).topActivity;
                if (topActivity != null) {
                    return APP_PKG_NAME.equals(topActivity.getPackageName());
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds each stored record into a NOTIFY_DELAY message and passes it to
     * AppActivity.setNotificationWithTime for rescheduling. The text fields are URI-decoded here,
     * so they are stored encoded and a '#' inside them cannot break the split.
     */
    public void initAllNotification()
    {
        SharedPreferences prefs = myContext.getSharedPreferences(AppActivity.NotificationInfoFileName,Context.MODE_PRIVATE);
        int maxID = prefs.getInt(AppActivity.NOTIFICATION_MAX_KEY,0);

        for(int i = 1; i <= maxID; i ++)
        {
            String key = String.valueOf(i);
            String value = prefs.getString(key,"");
            if(!value.equals(""))
            {
                String[] sArray =  value.split("#");
                if(sArray.length >= 5)
                {
                    String tickerText = Uri.decode(sArray[0]);
                    int soundID = Integer.parseInt(sArray[1]);
                    String title = Uri.decode(sArray[2]);
                    String content = Uri.decode(sArray[3]);
                    long triggerTime = Long.parseLong(sArray[4]);
                    long repeatTime = Long.parseLong(sArray[5]);
                    int notifiID = Integer.parseInt(sArray[6]);
                    String isRepeatStr = sArray[7];

                    String preferencesIDStr = sArray[8];
                    int preferencesID = Integer.parseInt(preferencesIDStr);

                    Message message = new Message();
                    message.what = MessageHandler.NOTIFY_DELAY; // 通知消息

                    message.obj = new MessageHandler.NotificationMessage(tickerText,soundID,title,content,triggerTime, repeatTime, notifiID, isRepeatStr,preferencesID);
                    AppActivity.setNotificationWithTime(message, myContext);
                }
            }
        }
    }

    /**
     * Static so it can be checked with any context; an absent key means notifications are on.
     */
    public static boolean isNotificationVisible(Context myContext)
    {
        SharedPreferences prefs = myContext.getSharedPreferences(AppActivity.NotificationStateFileName,Context.MODE_PRIVATE);
        return prefs.getBoolean(AppActivity.NOTIFICATION_VISIBLE_KEY, true); // 默认通知按钮打开
    }
}
