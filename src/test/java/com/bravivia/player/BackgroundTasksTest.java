/*
 * Runs the player's timer tasks one at a time through the inherited runTask, against the stub site
 * and NTP server, and checks what each task does. The cases are the inactivity stop and logout,
 * the usage and ping reports, the network-time correction of shown times, and the periodic
 * re-login until the code is refused. Each test starts from loginAndPlay with code 123456, except
 * where the code is changed on purpose.
 */
package com.bravivia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravivia.player.activities.LoginActivity;
import com.bravivia.player.activities.LogoutActivity;
import com.bravivia.player.activities.PlayerActivity;
import com.bravivia.player.activities.runnables.UsageStatsUpdater;
import com.bravivia.player.utils.HttpUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Inactivity and the tasks on the player's timer. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTasksTest extends StubbedTest {

    /**
     * Drains the queue of started activities and returns true at the first LogoutActivity. Because
     * the queue is drained, a later call sees only activities started after this one.
     */
    private static boolean startedLogout() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(LogoutActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void silenceStopsPlaybackOpensTheMenuAndLogsOut() throws Exception {
        PlayerActivity player = loginAndPlay("123456");
        ((ViewGroup) player.findViewById(R.id.channelsMenu)).getChildAt(0).performClick();
        waitUntilPlaying(player);
        // lastKeyEvent is private, so reflection sets the last key press one minute past the
        // limit; with a limit of 30 minutes, it is set 31 minutes ago.
        Field lastKey = PlayerActivity.class.getDeclaredField("lastKeyEvent");
        lastKey.setAccessible(true);
        int minutes = player.getResources().getInteger(R.integer.maxSilenceMinutes);
        lastKey.setLong(player, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes + 1));

        runTask(player, "ClockIndlenessRunnable");
        assertEquals(string(R.string.inactivityWarning), ShadowToast.getTextOfLatestToast());
        assertFalse(exoPlayer(player).getPlayWhenReady());
        assertEquals(View.VISIBLE, player.findViewById(R.id.channelScroll).getVisibility());
        assertTrue(startedLogout());
        // After the main looper runs what was posted, the menu must still be shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, player.findViewById(R.id.channelScroll).getVisibility());

        // A key press resets the idle time, so the next check must start no logout. startedLogout
        // already drained the earlier starts.
        press(player, KeyEvent.KEYCODE_2);
        runTask(player, "ClockIndlenessRunnable");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(startedLogout());
    }

    @Test
    public void usageStatsArePosted() {
        PlayerActivity player = loginAndPlay("123456");
        new UsageStatsUpdater(player).run();
        waitFor("app_acc", () -> site.posts.containsKey("app_acc"));
        Map<String, String> usage = site.posts.get("app_acc").get(0);
        // user is sent as String.valueOf(BgTvOnUtils.getUid()), so this also checks that login set
        // the uid to 150.
        assertEquals("150", usage.get("user"));
        assertEquals(HttpUtils.getProperAgent(), usage.get("DEV"));
        assertEquals("1.2.3", usage.get("ver"));
    }

    @Test
    public void pingerPostsEachServersAverage() throws Exception {
        PlayerActivity player = loginAndPlay("123456");
        runTask(player, "Pinger");
        waitFor("ping_update_app", () -> site.posts.containsKey("ping_update_app"));
        Map<String, String> pings = site.posts.get("ping_update_app").get(0);
        assertEquals("150", pings.get("user"));
        assertEquals(HttpUtils.getProperAgent(), pings.get("DEV"));
        // loop and GATE must have positive averages. bad is compared as the exact string -2.0, so
        // its formatting matters too.
        assertTrue(pings.toString(), Float.parseFloat(pings.get("loop")) > 0);
        assertTrue(pings.toString(), Float.parseFloat(pings.get("GATE")) > 0);
        assertEquals("-2.0", pings.get("bad"));
    }

    @Test
    public void networkTimeCorrectsTheLiveTimes() throws Exception {
        PlayerActivity player = loginAndPlay("123456");
        ((ViewGroup) player.findViewById(R.id.channelsMenu)).getChildAt(0).performClick();
        waitUntilPlaying(player);
        // The stub NTP server now reports time three hours ahead, and the first sync must apply
        // that offset.
        ntp.offsetMs = TimeUnit.HOURS.toMillis(3);
        runTask(player, "ClockSyncRunnable");

        // A lost reply ends the query on the timer's thread, and the offset stays.
        ntp.silent = true;
        // The second sync runs on a thread of its own and is bounded to 20 seconds, so a query
        // that never ends fails the test instead of hanging it.
        ExecutorService timer = Executors.newSingleThreadExecutor();
        try {
            timer.submit(() -> {
                runTask(player, "ClockSyncRunnable");
                return null;
            }).get(20, TimeUnit.SECONDS);
        } finally {
            timer.shutdownNow();
        }

        // Both times are formatted to HH:mm:ss in the Europe/Sofia zone and parsed back, which
        // keeps only the time of day. If the device shows 10:00:00, the label must read between
        // 12:59:58 and 13:00:02.
        SimpleDateFormat sofia = new SimpleDateFormat("HH:mm:ss");
        sofia.setTimeZone(TimeZone.getTimeZone("Europe/Sofia"));
        waitFor("corrected end time", () -> {
            try {
                TextView end = player.findViewById(R.id.broadcastEndTime);
                long shown = sofia.parse(end.getText().toString()).getTime();
                long expected = sofia.parse(sofia.format(System.currentTimeMillis() + ntp.offsetMs)).getTime();
                return Math.abs(shown - expected) <= 2000;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void loginEveryQuarterKeepsPlayingUntilTheCodeIsRefused() throws Exception {
        PlayerActivity player = loginAndPlay("123456");
        runTask(player, "LoginPeriodically");
        // One login comes from loginAndPlay and one from the task, so the wait ends at two.
        waitFor("second login", () -> site.requests.stream().filter("POST login_b"::equals).count() == 2);
        // Waiting and then running the main looper lets any activity the re-login would start be
        // queued before the test checks that none was.
        sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);

        // Changing the stub user's code makes the stored 123456 fail, so the next periodic login
        // must open LoginActivity.
        site.data.getJSONArray("users").getJSONObject(0).put("code", "654321");
        runTask(player, "LoginPeriodically");
        started(LoginActivity.class);
    }
}
