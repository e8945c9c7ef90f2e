/*
 * Checks the screen-facing calls of AppJNIHelper: toasts, opening links, the web view and video
 * laid over the game, sharing, rating, going home, exit and restart. Each test starts the app in
 * front through AppHost, makes a call, then settles so work posted to the main looper runs.
 * Results are read from three places: the activity's decor view, the host's list of started
 * activities, and Robolectric shadows for toasts, the package manager and the process.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import com.dm.cyzz.pushdh.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AppHost host;

    @Before
    public void startApp() throws Exception {
        host = AppHost.start(System.out);
        host.settle();
    }

    private View game() {
        // The game activity's decor view, which AppHost.find searches for overlay views.
        return host.controller.get().getWindow().getDecorView();
    }

    private Intent lastStarted() {
        // The most recent activity start; tests expecting no new start compare it against an
        // earlier one.
        return host.startedActivities.get(host.startedActivities.size() - 1);
    }

    @Test
    public void toastShowsTextWithTheHintForScreenshots() {
        AppJNIHelper.showToastJNI("plain", false);
        host.settle();
        assertEquals("plain", ShadowToast.getTextOfLatestToast());

        // With the flag set, the text is treated as a saved screenshot path and prefixed with the
        // screen_capture_hint string.
        AppJNIHelper.showToastJNI("/sdcard/shot.png", true);
        host.settle();
        assertEquals(host.app.getString(R.string.screen_capture_hint) + "/sdcard/shot.png", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openUrlStartsAViewActivity() {
        AppJNIHelper.openUrlJNI("http://example.com/news");
        host.settle();
        assertEquals(Intent.ACTION_VIEW, lastStarted().getAction());
        assertEquals(Uri.parse("http://example.com/news"), lastStarted().getData());

        // a link that no installed app opens leaves the game running
        shadowOf(host.app).checkActivities(true);
        // With checkActivities on, Robolectric refuses a start no activity resolves. The test
        // carries on, so the call absorbs the failure, and the last start is still the news link.
        AppJNIHelper.openUrlJNI("market://details?id=none");
        host.settle();
        assertEquals(Uri.parse("http://example.com/news"), lastStarted().getData());
    }

    @Test
    public void webViewIsLaidOverTheGameAndRemoved() {
        // Removing when no web view exists is checked first and leaves nothing behind.
        AppJNIHelper.removeWebViewJNI();
        host.settle();
        // The last two arguments come back as the web view's layout width 300 and height 200.
        AppJNIHelper.loadWebViewJNI("http://example.com/board", 10, 20, 300, 200);
        host.settle();
        WebView web = AppHost.find(game(), WebView.class);
        assertEquals("http://example.com/board", shadowOf(web).getLastLoadedUrl());
        assertEquals(300, web.getLayoutParams().width);
        assertEquals(200, web.getLayoutParams().height);

        AppJNIHelper.removeWebViewJNI();
        host.settle();
        assertNull(AppHost.find(game(), WebView.class));
        // A second remove after the view is gone again leaves no web view.
        AppJNIHelper.removeWebViewJNI();
        host.settle();
        assertNull(AppHost.find(game(), WebView.class));
    }

    @Test
    public void videoPlaysOverTheGameUntilSkippedEndedOrStopped() {
        AppJNIHelper.playVideoJNI("piantou");
        host.settle();
        VideoView video = AppHost.find(game(), VideoView.class);
        // The video name is resolved to a raw resource URI under the package name.
        assertEquals("android.resource://com.dm.cyzz.pushdh/" + R.raw.piantou, shadowOf(video).getVideoURIString());
        Button skip = (Button) game().findViewById(R.id.skip_button);
        assertEquals(host.app.getString(R.string.skip_button_text), skip.getText().toString());
        // The skip button's background is a state list: skip_a while released and skip_b while
        // pressed.
        Drawable released = skip.getBackground().getCurrent();
        assertEquals(R.drawable.skip_a, shadowOf(released).getCreatedFromResId());
        skip.setPressed(true);
        assertEquals(R.drawable.skip_b, shadowOf(skip.getBackground().getCurrent()).getCreatedFromResId());

        skip.performClick();
        // Clicking skip removes the video view at once, with no settle needed.
        assertNull(AppHost.find(game(), VideoView.class));

        AppJNIHelper.playVideoJNI("piantou");
        host.settle();
        // Calling the completion listener by hand ends playback the same way as skipping.
        shadowOf(AppHost.find(game(), VideoView.class)).getOnCompletionListener().onCompletion(null);
        assertNull(AppHost.find(game(), VideoView.class));

        AppJNIHelper.playVideoJNI("piantou");
        // Stop follows play with no settle in between, so both run in order on the next settle and
        // no video remains.
        AppJNIHelper.stopVideoJNI();
        host.settle();
        assertNull(AppHost.find(game(), VideoView.class));
    }

    @Test
    public void shareSendsTheFileOrElseTheAssetsCopyWithTheText() throws Exception {
        File shot = new File(host.app.getExternalFilesDir(null), "shot.png");
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
        // An existing file is shared as a file URI in an ACTION_SEND, wrapped in a chooser, with
        // the text as EXTRA_TEXT.
        AppJNIHelper.sampleShareJNI(shot.getPath(), "share.png", "come play");
        host.settle();
        assertEquals(Intent.ACTION_CHOOSER, lastStarted().getAction());
        Intent send = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("come play", send.getStringExtra(Intent.EXTRA_TEXT));

        // When the path does not exist, the named asset is copied out and the copy is shared; its
        // bytes must equal the asset's.
        AppJNIHelper.sampleShareJNI("/no/such/file.png", "share.png", "come play");
        host.settle();
        Uri copy = ((Intent) lastStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] asset = host.app.getAssets().open("share.png").readAllBytes();
        assertTrue(java.util.Arrays.equals(asset, Files.readAllBytes(new File(copy.getPath()).toPath())));
    }

    @Test
    public void rateOpensTheMarketOrToastsWhenThereIsNone() {
        AppJNIHelper.rateAppJNI("com.market", "com.market.Details", "com.dm.cyzz.pushdh");
        host.settle();
        // No activity handles the market link yet, so the call only shows the
        // start_app_store_faild toast and starts nothing.
        assertEquals(host.app.getString(R.string.start_app_store_faild), ShadowToast.getTextOfLatestToast());
        assertTrue(host.startedActivities.isEmpty());

        ComponentName market = new ComponentName("com.market", "com.market.Details");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(market);
        IntentFilter details = new IntentFilter(Intent.ACTION_VIEW);
        details.addDataScheme("market");
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(market, details);
        AppJNIHelper.rateAppJNI("com.market", "com.market.Details", "com.dm.cyzz.pushdh");
        host.settle();
        assertEquals(Uri.parse("market://details?id=com.dm.cyzz.pushdh"), lastStarted().getData());
        assertEquals("com.market.Details", lastStarted().getComponent().getClassName());
    }

    @Test
    public void homeSendsTheGameToTheBackground() {
        AppJNIHelper.onHomeJNI();
        host.settle();
        // Home starts the launcher intent, ACTION_MAIN with CATEGORY_HOME, and the game leaves the
        // front.
        assertEquals(Intent.ACTION_MAIN, lastStarted().getAction());
        assertTrue(lastStarted().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(host.inFront());
    }

    @Test
    public void exitFinishesTheActivityAndEndsTheProcess() {
        AppJNIHelper.exitGameJNI();
        host.settle();
        assertTrue(host.controller.get().isFinishing());
        // Exit both finishes the activity and kills this process's pid, as recorded by the shadow
        // process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void restartExitsAndStartsTheGameAgainAsANewTask() throws Exception {
        AppActivity first = host.controller.get();
        AppJNIHelper.restartGameJNI();
        host.settle();
        assertTrue(first.isFinishing());
        // The relaunch is not done by settle() alone, so this loop sleeps and ticks the host for
        // up to about ten seconds until a new activity replaces the first.
        for (int i = 0; i < 1000 && host.controller.get() == first; i++) {
            Thread.sleep(10);
            host.tick();
        }
        assertNotSame(first, host.controller.get());
        assertTrue(host.inFront());
        // The relaunch intent carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((lastStarted().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
