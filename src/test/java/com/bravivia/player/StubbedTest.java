package com.bravivia.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivia.player.activities.LoginActivity;
import com.bravivia.player.activities.PlayerActivity;
import com.bravivia.player.utils.BgTvOnUtils;
import com.bravivia.player.utils.HttpUtils;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.NtpResponder;
import stubs.StreamSite;

/** The app against the stand-ins in stubs/: each test starts from the data file, logged out. */
public abstract class StubbedTest {
    protected StreamSite site;
    protected NtpResponder ntp;

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Each activity that a test opened is closed, so that none of its timers runs on. */
    @After
    public void closeActivities() {
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                // finished by the app itself
            }
        }
        opened.clear();
    }

    /** An activity created, started and resumed as the system does it. */
    protected static <T extends Activity> ActivityController<T> open(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** The controller of an activity that the test opened, to pause and resume it as the system does. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> controller(T activity) {
        return (ActivityController<T>) opened.stream().filter(c -> c.get() == activity).findFirst().get();
    }

    @Before
    public void startStubs() throws Exception {
        site = StreamSite.get();
        site.reset();
        ntp = NtpResponder.get();
        ntp.offsetMs = 0;
        ntp.silent = false;
        HttpUtils.getClient().setCookieStore(new BasicCookieStore());
        BgTvOnUtils.setUid(-1);
        BgTvOnUtils.setEmail(null);
    }

    /** Runs the main looper until the condition holds, as the app's answers arrive there. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("Timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The next started activity that matches, passing over the others. */
    protected static Intent started(String what, Predicate<Intent> matches) {
        Intent[] found = new Intent[1];
        waitFor(what, () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (matches.test(next)) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected static Intent started(Class<? extends Activity> activity) {
        return started(activity.getSimpleName(), i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(activity.getName()));
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The login form filled in and sent, as a user does it. */
    protected static LoginActivity typeCode(String code) {
        LoginActivity login = open(LoginActivity.class, null).get();
        ((EditText) login.findViewById(R.id.user)).setText("viewer");
        ((EditText) login.findViewById(R.id.pass)).setText(code);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** One of the player's timer tasks, run as its timer runs it. */
    protected static void runTask(PlayerActivity player, String task) throws Exception {
        Constructor<?> constructor = Class.forName(PlayerActivity.class.getName() + "$" + task)
                .getDeclaredConstructor(PlayerActivity.class);
        constructor.setAccessible(true);
        ((Runnable) constructor.newInstance(player)).run();
    }

    protected static void press(Activity activity, int... keyCodes) {
        for (int keyCode : keyCodes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    protected static SimpleExoPlayer exoPlayer(PlayerActivity player) {
        return ((SimpleExoPlayerView) player.findViewById(R.id.explayerView)).getPlayer();
    }

    /** Waits until the stand-in plays and the splash is gone. */
    protected static void waitUntilPlaying(PlayerActivity player) {
        waitFor("READY", () -> exoPlayer(player).getPlaybackState() == ExoPlayer.STATE_READY
                && player.findViewById(R.id.splashScreen).getVisibility() != View.VISIBLE);
    }

    /** Logs in with the code and opens the player as the login screen starts it. */
    protected PlayerActivity loginAndPlay(String code) {
        typeCode(code);
        Intent player = started(PlayerActivity.class);
        PlayerActivity activity = open(PlayerActivity.class, player).get();
        // The programme labels come last: channel 1 has a programme.
        waitFor("channels", () -> ((ViewGroup) activity.findViewById(R.id.channelsMenu)).getChildCount() > 0
                && ((ViewGroup) activity.findViewById(R.id.channelsMenu)).getChildAt(0)
                .findViewById(R.id.programmeLabel).getVisibility() == View.VISIBLE);
        // The first start after a login shows the quality help over the help: a key closes each.
        press(activity, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_2);
        return activity;
    }
}
