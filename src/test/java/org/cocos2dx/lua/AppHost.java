/*
 * Tests build it with start and then call tick, or settle for ten ticks. Each tick advances the
 * main looper by the real time since the previous tick and fires RTC alarms due by the wall clock.
 * It then drains the services and activities the app started, detects an exit and prints anything
 * new on screen. Between ticks it keeps what was already printed: a toast count, the last text per
 * notification id, and the last web view and video descriptions. Each thing therefore prints once,
 * when it appears or changes. launch clears the exit state, so an AppActivity intent after a
 * restart brings up a fresh controller.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part around the app inside Robolectric: starts it as its manifest joins it, then
 * on each tick lets the main looper catch up with real time, fires due RTC alarms, starts the
 * app's own services and activities it asked for, and prints what the app shows.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by each launch; after an exit it still holds the destroyed activity.
     */
    public ActivityController<AppActivity> controller;
    public UpdateService updateService;
    public final List<Intent> startedActivities = new ArrayList<>();
    private final PrintStream out;
    private long lastTick = System.nanoTime();
    /**
     * Index of the next toast to print in the shadow's shown-toast list.
     */
    private int toastsPrinted = 0;
    private int serviceStarts = 0;
    /**
     * Notification id to the text last printed for it; entries are never removed.
     */
    private final Map<Integer, String> notificationsPrinted = new HashMap<>();
    /**
     * Last printed descriptions; null means none was on screen.
     */
    private String webShown = null;
    private String videoShown = null;
    /**
     * Set once the activity finishes or the process is recorded as killed; only launch clears it.
     */
    private boolean exited = false;

    private AppHost(PrintStream out) {
        this.out = out;
    }

    /** Grants the manifest's permissions, mounts external storage and launches AppActivity. */
    public static AppHost start(PrintStream out) throws Exception {
        AppHost host = new AppHost(out);
        // Every permission the manifest requests is granted up front, so the app's permission
        // checks succeed and onCreate can make its DCIM folder on the mounted storage.
        String[] permissions = host.app.getPackageManager()
                .getPackageInfo(host.app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(host.app).grantPermissions(permissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        return host;
    }

    private void launch(Intent intent) {
        // Clears kill records from an earlier exitGame; otherwise wasKilled would mark the new
        // launch as exited on its first tick.
        ShadowProcess.clearKilledProcesses();
        exited = false;
        // setup takes the activity through create, start and resume to visible.
        controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        setForeground();
    }

    public boolean inFront() {
        return !exited && ActivityLifecycleMonitorRegistry.getInstance()
                .getLifecycleStageOf(controller.get()) == Stage.RESUMED;
    }

    /** The process counts as in the foreground only while AppActivity is resumed. */
    private void setForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        // Cached when the activity is paused, stopped or gone, so code asking ActivityManager sees
        // the app as in the background.
        info.importance = inFront() ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }

    /** Runs the phone until nothing is left to do now. */
    public void settle() {
        for (int i = 0; i < 10; i++) {
            tick();
        }
    }

    public void tick() {
        long now = System.nanoTime();
        // Advances the looper clock by elapsed real time, e.g. 20 ms between ticks runs every
        // message due within those 20 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastTick));
        lastTick = now;
        setForeground();
        // Alarms fire after the foreground state is refreshed and before the idle below, which
        // then runs any work they posted.
        fireDueAlarms();
        shadowOf(Looper.getMainLooper()).idle();
        startRequested();
        // A finishing activity or a killed pid counts as an exit; the controller is then driven to
        // destroyed so the lifecycle matches a real exit.
        if (!exited && (controller.get().isFinishing() || ShadowProcess.wasKilled(Process.myPid()))) {
            exited = true;
            controller.pause().stop().destroy();
            out.println("app exited");
        }
        setForeground();
        printShown();
    }

    private void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // ELAPSED_REALTIME alarms are never fired here; RTC ones compare their trigger against
            // wall-clock milliseconds.
            boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (rtc && alarm.triggerAtTime <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    private void startRequested() {
        Intent service;
        // Drains the queue; every started service is printed, but only UpdateService is created
        // and given a start id of 1, 2 and so on.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            out.println("service started: " + service.getComponent().getShortClassName());
            if (UpdateService.class.getName().equals(service.getComponent().getClassName())) {
                updateService = Robolectric.buildService(UpdateService.class, service).create()
                        .startCommand(0, ++serviceStarts).get();
            }
        }
        Intent activity;
        while ((activity = shadowOf(app).getNextStartedActivity()) != null) {
            out.println("activity started: " + describe(activity));
            startedActivities.add(activity);
            // An explicit AppActivity intent, as from a restart, relaunches it; a home intent
            // while the app is in front pauses and stops it as the launcher would; others are only
            // recorded.
            if (activity.getComponent() != null
                    && AppActivity.class.getName().equals(activity.getComponent().getClassName())) {
                launch(activity);
            } else if (activity.hasCategory(Intent.CATEGORY_HOME) && inFront()) {
                controller.pause().stop();
            }
        }
    }

    /**
     * One line per intent: the action, then categories, flags in hex, data, class and extras when
     * present. A NEW_TASK flag prints as flags=0x10000000, and an Intent extra such as a chooser's
     * target is described inside brackets.
     */
    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder("action=" + intent.getAction());
        if (intent.getCategories() != null) {
            sb.append(", categories=").append(intent.getCategories());
        }
        if (intent.getFlags() != 0) {
            sb.append(", flags=0x").append(Integer.toHexString(intent.getFlags()));
        }
        if (intent.getData() != null) {
            sb.append(", data=").append(intent.getData());
        }
        if (intent.getComponent() != null) {
            sb.append(", class=").append(intent.getComponent().getClassName());
        }
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                sb.append(", ").append(key).append('=')
                        .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return sb.toString();
    }

    private void printShown() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Only toasts shown since the last call are printed, read from the shadow's text field.
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsPrinted)), "text"));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            String shown = "title \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\", text \""
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", ticker \"" + n.tickerText + "\"";
            // Map.put returns the previous text, so a notification prints when its id is new or
            // its text changed; reposting identical text prints nothing.
            if (!shown.equals(notificationsPrinted.put(sbn.getId(), shown))) {
                out.println("notification " + sbn.getId() + ": " + shown);
            }
        }
        // After an exit the destroyed window is not searched, and the web view counts as removed.
        WebView web = exited ? null : find(controller.get().getWindow().getDecorView(), WebView.class);
        ViewGroup.MarginLayoutParams place = web == null ? null : (ViewGroup.MarginLayoutParams) web.getLayoutParams();
        String webNow = web == null ? null : shadowOf(web).getLastLoadedUrl() + " at " + place.leftMargin + ","
                + place.topMargin + " size " + place.width + "x" + place.height;
        // Null-aware change check: null to null stays quiet, a value to null prints the removal,
        // and any other difference prints the new description.
        if (webNow == null ? webShown != null : !webNow.equals(webShown)) {
            out.println(webNow == null ? "web view removed" : "web view: " + webNow);
        }
        webShown = webNow;
        VideoView video = exited ? null : find(controller.get().getWindow().getDecorView(), VideoView.class);
        String videoNow = video == null ? null : shadowOf(video).getVideoURIString();
        if (videoNow == null ? videoShown != null : !videoNow.equals(videoShown)) {
            out.println(videoNow == null ? "video removed" : "video: " + videoNow);
        }
        videoShown = videoNow;
    }

    /**
     * Depth-first, the root first and then children in order; returns the first view of the type,
     * or null.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
