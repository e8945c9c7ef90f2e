/*
 * Hosts the game and gives the rest of the app its Android side. onCreate publishes the activity
 * and a new MessageHandler in static fields, records the display sizes and a DCIM/Camera folder
 * path for static readers, and then initialises SDKHelper. The instance methods lay a WebView or
 * an opening-video overlay over gameLayout, removing the previous one first so only one of each is
 * shown. They also post a notification, start UpdateService, and leave, exit or restart the
 * process. setNotificationWithTime is static and needs only a Context to schedule an alarm
 * broadcast to MsgReceiver.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dm.cyzz.pushdh.R;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.xy.util.SoundUtil;

/**
 * The launcher activity. The engine draws the game into gameLayout; web views and the opening
 * video are laid over it.
 */
public class AppActivity extends Activity {
    /**
     * Set at the start of each onCreate, so it is null before the first one and a relaunch
     * replaces it; SoundUtil reads resources through it.
     */
    public static AppActivity instance;
    public static MessageHandler messageHandler;

    // SharedPreferences shared by AppJNIHelper and MsgReceiver: the on/off flag and the daily
    // shown flags live in the state file, the scheduled entries and their max key in the info file.
    public static String NotificationStateFileName = "notification_state";
    public static String NotificationInfoFileName = "notification_info";
    public static String NOTIFICATION_VISIBLE_KEY = "notification_visible";
    public static String NOTIFICATION_MAX_KEY = "notification_max_id";

    /**
     * Usable display size in pixels from getSize, which leaves out system bars and so can be
     * smaller than screenResolution; on a 360x640 screen the width is 360 and the height at most
     * 640.
     */
    public static int visibleViewW;
    public static int visibleViewH;
    public static String screenResolution = "";
    public static String shotPicturePath = "";

    /**
     * Part of the intent identity of every scheduled notification; a PendingIntent built later to
     * cancel one must use the same action and request code.
     */
    private static final String NOTIFY_ACTION = "org.cocos2dx.lua.MsgReceiver";

    private FrameLayout gameLayout;
    private WebView webView;
    private View videoLayout;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before the rest of onCreate so static readers already see this activity while
        // the layout and SDK init run.
        instance = this;
        messageHandler = new MessageHandler(this);
        gameLayout = new FrameLayout(this);
        // Every overlay below is added to and removed from this layout.
        setContentView(gameLayout);

        Point visible = new Point();
        getWindowManager().getDefaultDisplay().getSize(visible);
        visibleViewW = visible.x;
        visibleViewH = visible.y;
        Point real = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(real);
        // Full physical size from getRealSize, formatted as width x height, e.g. "360x640".
        screenResolution = real.x + "x" + real.y;

        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // The result of mkdirs is not read, so shotPicturePath is set whether the folder was made,
        // already existed or could not be created.
        album.mkdirs();
        shotPicturePath = album.getPath() + File.separator;

        SDKHelper.getInstance().init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public static void setNotificationWithTime(Message msg, Context ctx) {
        // msg.obj must be a NotificationMessage; any other object throws ClassCastException.
        MessageHandler.NotificationMessage n = (MessageHandler.NotificationMessage) msg.obj;
        Intent intent = new Intent(ctx, MsgReceiver.class);
        intent.setAction(NOTIFY_ACTION);
        intent.putExtra("notifiID", n.notifiID);
        intent.putExtra("tickerText", n.tickerText);
        intent.putExtra("soundID", n.soundID);
        intent.putExtra("title", n.title);
        intent.putExtra("content", n.content);
        intent.putExtra("triggerTime", n.triggerTime);
        intent.putExtra("repeatTime", n.repeatTime);
        intent.putExtra("isRepeatStr", n.isRepeatStr);
        intent.putExtra("preferencesID", n.preferencesID);
        // The same request code as cancelNotifiByIDJNI; a rescheduled notifiID takes the new extras.
        PendingIntent sender = PendingIntent.getBroadcast(ctx, n.notifiID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Only the exact text "true" repeats; null, "TRUE" or any other value schedules a single
        // alarm.
        if ("true".equals(n.isRepeatStr)) {
            // Both alarm kinds use wall-clock milliseconds and wake the device; with repeatTime
            // 86400000 the broadcast recurs once a day from triggerTime, and a triggerTime already
            // past fires at once.
            am.setRepeating(AlarmManager.RTC_WAKEUP, n.triggerTime, n.repeatTime, sender);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, n.triggerTime, sender);
        }
    }

    /**
     * Shows msg.obj as both ticker and text under the default title; the fixed id
     * ACTIVITY_MSG_NOTIFY makes each call replace the previous notification instead of adding one,
     * and tapping it opens AppActivity and clears it.
     */
    public void notifyServiceHandler(Message msg) {
        String text = (String) msg.obj;
        PendingIntent pending = PendingIntent.getActivity(this, 0, new Intent(this, AppActivity.class), 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_n)
                .setTicker(text)
                .setContentTitle(getString(R.string.nitifi_default_title))
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(MessageHandler.ACTIVITY_MSG_NOTIFY, notification);
    }

    /**
     * Replaces any existing web view; position and size are cast to int pixels, so an x of 10.7
     * gives a left margin of 10, measured from gameLayout's top-left corner.
     */
    public void loadWebView(Message msg) {
        MessageHandler.WebViewMessage m = (MessageHandler.WebViewMessage) msg.obj;
        removeWebView();
        webView = new WebView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) m.width, (int) m.height);
        params.leftMargin = (int) m.x;
        params.topMargin = (int) m.y;
        gameLayout.addView(webView, params);
        webView.loadUrl(m.url);
    }

    public void removeWebView() {
        if (webView != null) {
            gameLayout.removeView(webView);
            // destroy releases the view's resources, and clearing the field makes later calls to
            // this method do nothing.
            webView.destroy();
            webView = null;
        }
    }

    public void startVideo(String videoName) {
        stopVideo();
        // Inflated with attachToRoot false so it joins gameLayout only at the end, once the video
        // view and skip button are set up.
        videoLayout = getLayoutInflater().inflate(R.layout.opening_video, gameLayout, false);
        RelativeLayout videoRelative = videoLayout.findViewById(R.id.videoViewRelative);
        videoView = new VideoView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoRelative.addView(videoView, params);

        Button skipButton = videoLayout.findViewById(R.id.skip_button);
        StateListDrawable skipPicture = new StateListDrawable();
        // The pressed state is added first because StateListDrawable uses the first matching
        // entry; the empty state set matches every state, so placed first it would hide the
        // pressed image.
        skipPicture.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.skip_b));
        skipPicture.addState(new int[]{}, getResources().getDrawable(R.drawable.skip_a));
        skipButton.setBackground(skipPicture);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopVideo();
            }
        });
        // Skip and completion both end in stopVideo, which does nothing once the overlay is gone,
        // so a click after completion has no effect.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopVideo();
            }
        });
        // The name is resolved as a raw resource; an unknown or empty name gives id 0 and a URI
        // ending in "/0".
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/"
                + SoundUtil.getSoundIDbyStr(videoName)));
        gameLayout.addView(videoLayout);
        videoView.start();
    }

    public void stopVideo() {
        if (videoLayout != null) {
            videoView.stopPlayback();
            gameLayout.removeView(videoLayout);
            videoLayout = null;
            videoView = null;
        }
    }

    public void downloadApp(MessageHandler.UpdateMessage m) {
        Intent intent = new Intent(this, UpdateService.class);
        intent.putExtra("apkName", m.apkName);
        intent.putExtra("url", m.url);
        intent.putExtra("md5", m.md5);
        startService(intent);
    }

    public void exitGame() {
        finish();
        // finish alone would leave the process and its static fields alive; killing it makes the
        // next launch start from a fresh process.
        Process.killProcess(Process.myPid());
    }

    public void restartGame() {
        Intent intent = new Intent(this, MsgReceiver.class);
        intent.setAction(MsgReceiver.RESTART_ACTION);
        // The alarm is held by AlarmManager, so it outlives the process kill below and delivers
        // RESTART_ACTION one second later; RTC does not wake a sleeping device, and the different
        // action keeps this PendingIntent apart from a notification alarm whose notifiID is 0.
        PendingIntent restart = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restart);
        exitGame();
    }

    public void onHome() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }

    public void callLuaFunctionWithString(int luaFunctionId, String value) {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, value);
    }
}
