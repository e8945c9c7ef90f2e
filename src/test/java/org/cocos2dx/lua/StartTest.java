/*
 * Starts the app through its manifest and checks what startup sets up: the application class, the
 * static activity instance, the message handler and the SDK user listener. It then checks that a
 * toast from the Lua bridge appears.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sijiu7.common.Sjyx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsThroughItsManifestAndShowsToastFromLua() throws Exception {
        // Cleared first, so the non-null check below proves this start set the listener.
        Sjyx.userListener = null;
        AppHost host = AppHost.start(System.out);

        assertTrue(host.app instanceof MMApplication);
        assertSame(host.controller.get(), AppActivity.instance);
        assertNotNull(AppActivity.messageHandler);
        assertNotNull(Sjyx.userListener);

        AppJNIHelper.showToastJNI("hello", false);
        host.settle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
