/*
 * Checks start-up the way the launcher does it. The application must be PlayerApp, CheckIdleMode's
 * shared receiver must be registered for both screen-on and screen-off, and the launcher activity
 * must open with the login form visible and the retry view gone. The activity is opened through
 * the inherited open.
 */
package com.bravivia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The app as the launcher starts it: also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends StubbedTest {
    @Test
    public void launcherOpensTheLoginForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PlayerApp);

        boolean screenOn = false, screenOff = false;
        // Every registered receiver is scanned, and the flags are ORed, so the two actions may
        // come from one filter or from two registrations of the same receiver.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (receiver == CheckIdleMode.getInstance()) {
                screenOn |= wrapper.getIntentFilter().hasAction(Intent.ACTION_SCREEN_ON);
                screenOff |= wrapper.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF);
            }
        }
        assertTrue(screenOn && screenOff);

        // The launcher activity is read from the manifest's launch intent and not named here, so
        // the test follows whichever activity the manifest marks as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity login = open(launcher, launch).get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginForm).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.tryAgain).getVisibility());
    }
}
