/*
 * Drives the game's notification calls in AppJNIHelper under Robolectric and checks three places:
 * two shared-preference files, the alarm manager and the notification manager. Each test first
 * sends the app home, so it runs in the background. Tests then schedule entries through a
 * '#'-joined time string, and host.settle() lets posted work and due alarms run before the
 * assertions. Stored entries are '#'-separated strings kept under the slot keys "1", "2" and so
 * on, with the highest slot under NOTIFICATION_MAX_KEY. The state file holds per-day flags for
 * repeating entries, and shown notifications are looked up by their notifi id.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dm.cyzz.pushdh.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.xy.util.DateUtil;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Milliseconds in a minute. The boot test expects alarm triggerAtTime to equal
     * DateUtil.getTime() plus multiples of this, so all times here are in milliseconds.
     */
    private static final long MINUTE = 60 * 1000;
    private AppHost host;

    @Before
    public void startAppInBackground() throws Exception {
        // Going home before each test leaves the game out of the front, which is the background
        // case the first test relies on for a due notification to show.
        host = AppHost.start(System.out);
        AppJNIHelper.onHomeJNI();
        host.settle();
        assertFalse(host.inFront());
    }

    private void schedule(String title, String content, long trigger, long repeat, int id, boolean isRepeat) {
        // The time argument joins the trigger, a middle field this helper always sets to 0, and
        // the repeat interval with '#'. For example, trigger 1000 and repeat 0 give "1000#0#0".
        // settle() afterwards lets an alarm that is already due fire.
        AppJNIHelper.setNotificationWithTimeJNI("ticker " + id, "", title, content, trigger + "#0#" + repeat, id, isRepeat);
        host.settle();
    }

    private SharedPreferences prefs(String name) {
        return host.app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing with that id was posted, which several tests assert.
     */
    private Notification shown(int id) {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void scheduledNotificationShowsWhenDueInBackgroundAndOpensTheGame() {
        long now = DateUtil.getTime();
        AppJNIHelper.setNotificationWithTimeJNI("Tick", "", "Title", "Content", now + "#0#0", 7, false);
        // This read comes before settle(), so the JNI call stores the entry at once. In an empty
        // file the first entry takes slot "1" and splits into nine fields, with the title third
        // and the trigger time fifth.
        String[] entry = prefs(AppActivity.NotificationInfoFileName).getString("1", "").split("#");
        assertEquals(9, entry.length);
        assertEquals("Title", entry[2]);
        assertEquals(String.valueOf(now), entry[4]);
        // Only after settling does the due alarm fire and post the notification.
        host.settle();

        Notification n = shown(7);
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Content", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Tick", n.tickerText.toString());
        // The tap target is the intent saved in the notification's PendingIntent, and it must name
        // AppActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void emptyTitleAndContentShowTheDefaults() {
        schedule("", "", DateUtil.getTime(), 0, 7, false);
        Notification n = shown(7);
        // An empty title falls back to the default title string, and empty content falls back to
        // the default ticker string.
        assertEquals(host.app.getString(R.string.nitifi_default_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(host.app.getString(R.string.nitifi_default_ticker), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void sameNotifiIdReusesItsSlotAndNewIdTakesTheNext() {
        // An hour ahead, so none of these fire during settle() and all of them stay stored.
        long later = DateUtil.getTime() + 60 * MINUTE;
        schedule("A", "a", later, 0, 7, false);
        schedule("B", "b", later, 0, 8, false);
        schedule("C", "c", later, 0, 7, false);
        SharedPreferences info = prefs(AppActivity.NotificationInfoFileName);
        // Scheduling id 7 again overwrote slot 1 with "C" instead of adding a third slot, so the
        // max stays 2 and id 8 keeps slot 2.
        assertEquals(2, info.getInt(AppActivity.NOTIFICATION_MAX_KEY, 0));
        assertEquals("C", info.getString("1", "").split("#")[2]);
        assertEquals("B", info.getString("2", "").split("#")[2]);
    }

    @Test
    public void shownOneShotIsRemovedWithEntriesMoreThanTenMinutesOverdue() {
        long now = DateUtil.getTime();
        // Eleven and nine minutes in the past, both outside the one-shot window checked in
        // visibilityWindowRules, so neither posts.
        schedule("overdue", "x", now - 11 * MINUTE, 0, 5, false);
        schedule("recent", "y", now - 9 * MINUTE, 0, 6, false);
        assertNull(shown(5));
        assertNull(shown(6));
        // Showing the due one-shot in slot 3 also prunes entries: slot 3 itself and the
        // 11-minute-overdue slot 1 go, while the 9-minute slot 2 stays.
        schedule("due", "z", now, 0, 7, false);

        assertTrue(shown(7) != null);
        SharedPreferences info = prefs(AppActivity.NotificationInfoFileName);
        assertFalse(info.contains("1"));
        assertTrue(info.contains("2"));
        assertFalse(info.contains("3"));
    }

    @Test
    public void repeatingNotificationShowsOnceADayAndDropsOlderDaysFlags() {
        String today = DateUtil.getDateString();
        String[] date = today.split("_");
        SharedPreferences state = prefs(AppActivity.NotificationStateFileName);
        // Seeds a true flag for every earlier day of this month, keyed by id and the date parts
        // split on '_'. The third part is parsed as the day, so on the first of the month the loop
        // adds nothing.
        for (int day = 1; day < Integer.parseInt(date[2]); day++) {
            state.edit().putBoolean("9_" + date[0] + "_" + date[1] + "_" + day, true).commit();
        }
        schedule("daily", "d", DateUtil.getTime(), 24 * 60 * MINUTE, 9, true);

        assertTrue(shown(9) != null);
        assertTrue(state.getBoolean("9_" + today, false));
        // Showing today's repeat sets today's flag and drops every older one, leaving exactly one
        // key.
        assertEquals(1, state.getAll().size());

        // With the shown notification cleared, firing the repeat alarm again on the same day posts
        // nothing, because today's flag is already set.
        host.app.getSystemService(NotificationManager.class).cancelAll();
        ShadowAlarmManager am = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        am.fireAlarm(alarms().get(0));
        host.settle();
        assertNull(shown(9));
    }

    @Test
    public void cancelledNotificationNoLongerShows() {
        // Here the middle field is one minute, and one alarm is still registered after settle(),
        // so the cancel has something to remove.
        AppJNIHelper.setNotificationWithTimeJNI("t", "", "Title", "Content", DateUtil.getTime() + "#" + MINUTE + "#0", 8, false);
        host.settle();
        assertEquals(1, alarms().size());
        AppJNIHelper.cancelNotifiByIDJNI(8);
        // No settle is needed because the cancel has already removed the alarm when the call
        // returns.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void turnedOffNotificationsDoNotShowUntilTurnedOnAgain() {
        // While notifications are off, a due schedule posts nothing. Once they are turned back on,
        // the same id shows the new title.
        AppJNIHelper.initNotificationJNI(false);
        schedule("off", "o", DateUtil.getTime(), 0, 7, false);
        assertNull(shown(7));

        AppJNIHelper.initNotificationJNI(true);
        schedule("on", "o", DateUtil.getTime(), 0, 7, false);
        assertEquals("on", shown(7).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void cleanEmptiesBothFilesAndNumberingRestarts() {
        long later = DateUtil.getTime() + 60 * MINUTE;
        schedule("A", "a", later, 0, 7, false);
        schedule("B", "b", later, 0, 8, false);
        AppJNIHelper.initNotificationJNI(true);
        // Cleaning empties both the info file and the state file.
        AppJNIHelper.cleanNotificationInfoJNI();
        assertTrue(prefs(AppActivity.NotificationInfoFileName).getAll().isEmpty());
        assertTrue(prefs(AppActivity.NotificationStateFileName).getAll().isEmpty());

        schedule("C", "c", later, 0, 9, false);
        // After a clean, numbering starts again at slot 1.
        assertEquals("C", prefs(AppActivity.NotificationInfoFileName).getString("1", "").split("#")[2]);
    }

    @Test
    public void bootRearmsEveryStoredEntry() {
        long later = DateUtil.getTime() + 60 * MINUTE;
        schedule("A", "a", later, 0, 7, false);
        schedule("B", "b", later + MINUTE, 0, 8, false);
        // Cancelling removes both alarms, but as the boot broadcast below shows, the stored
        // entries remain.
        AppJNIHelper.cancelNotifiByIDJNI(7);
        AppJNIHelper.cancelNotifiByIDJNI(8);
        assertTrue(alarms().isEmpty());

        // The boot broadcast re-registers one alarm per stored entry at its stored trigger time:
        // the first at later, the second one minute after.
        host.app.sendBroadcast(new Intent(MsgReceiver.BOOT_ACTION));
        host.settle();
        assertEquals(2, alarms().size());
        assertEquals(later, alarms().get(0).triggerAtTime);
        assertEquals(later + MINUTE, alarms().get(1).triggerAtTime);
    }

    @Test
    public void textsWithTheSeparatorKeepTheirEntryAndSurviveBoot() {
        long later = DateUtil.getTime() + MINUTE;
        // Ticker, title and content all contain the '#' separator. The entry still counts as a
        // single slot and, after boot, shows the texts unchanged.
        AppJNIHelper.setNotificationWithTimeJNI("t#1", "", "A#B", "c#d", later + "#0#0", 7, false);
        schedule("plain", "p", later, 0, 8, false);
        assertEquals(2, prefs(AppActivity.NotificationInfoFileName).getInt(AppActivity.NOTIFICATION_MAX_KEY, 0));
        AppJNIHelper.cancelNotifiByIDJNI(7);
        AppJNIHelper.cancelNotifiByIDJNI(8);

        host.app.sendBroadcast(new Intent(MsgReceiver.BOOT_ACTION));
        host.settle();
        // Firing every rearmed alarm posts both entries, though only id 7 is checked.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        }
        host.settle();
        Notification n = shown(7);
        assertEquals("A#B", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("c#d", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("t#1", n.tickerText.toString());
    }

    @Test
    public void notfiyShowsTheTextAtOnce() {
        // notfiyJNI posts at once under the fixed MessageHandler.ACTIVITY_MSG_NOTIFY id, with no
        // schedule involved.
        AppJNIHelper.notfiyJNI("text");
        host.settle();
        Notification n = shown(MessageHandler.ACTIVITY_MSG_NOTIFY);
        assertEquals("text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void notifiIdZeroPostsNothing() {
        // Even when due now, a notifi id of 0 leaves the notification manager empty.
        schedule("zero", "z", DateUtil.getTime(), 0, 0, false);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void visibilityWindowRules() {
        MsgReceiver receiver = new MsgReceiver();
        long now = DateUtil.getTime();
        long hour = 60 * MINUTE;
        // One-shots show within under five minutes of now: 4 minutes early or 4 minutes late
        // shows, and 5 minutes late does not. A repeating entry with an hourly interval triggered
        // 58 minutes ago shows because its next repeat is 2 minutes away. One triggered 30 minutes
        // ago does not show, since its next repeat is 30 minutes away.
        assertTrue(receiver.checkNotificationVisible(now - 4 * MINUTE, 0, false));
        assertTrue(receiver.checkNotificationVisible(now + 4 * MINUTE, 0, false));
        assertFalse(receiver.checkNotificationVisible(now - 5 * MINUTE, 0, false));
        assertTrue(receiver.checkNotificationVisible(now - hour + 2 * MINUTE, hour, true));
        assertFalse(receiver.checkNotificationVisible(now - 30 * MINUTE, hour, true));
    }
}
