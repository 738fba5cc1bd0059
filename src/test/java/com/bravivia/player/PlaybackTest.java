/*
 * Plays the stub site's channels and checks the controls through the ExoPlayer's position, volume
 * and video format and through the texts of the player's views. Positions count from the start of
 * a one-hour window whose live edge is EDGE, reached with the space key. Tests that depend on the
 * time of day shift the network clock through ntp.offsetMs, rerun the player's ClockSyncRunnable
 * and ChannelsUpdater tasks, and allow 2 s of slack.
 */
package com.bravivia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravivia.player.activities.LoginActivity;
import com.bravivia.player.activities.PlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Playback controls, seeking, quality, help and exit. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends StubbedTest {
    /**
     * 3,600,000 ms, one hour: the position at the live edge, the seek bar's maximum and the span
     * between the broadcast start and end labels.
     */
    private static final long EDGE = 3600_000;
    /**
     * Wall-clock times are built and parsed in this zone to match the player's labels.
     */
    private static final TimeZone SOFIA = TimeZone.getTimeZone("Europe/Sofia");

    private static PlayerActivity playing(PlayerActivity player, int row) {
        ((ViewGroup) player.findViewById(R.id.channelsMenu)).getChildAt(row).performClick();
        waitUntilPlaying(player);
        return player;
    }

    private static long position(PlayerActivity player) {
        return exoPlayer(player).getCurrentPosition();
    }

    @Test
    public void pauseTogglesWithItsIndicators() {
        PlayerActivity player = playing(loginAndPlay("123456"), 0);
        // Enter pauses: the centre indicator shows the pause glyph with an animation and the
        // toggle turns to play.
        press(player, KeyEvent.KEYCODE_ENTER);
        assertEquals(string(R.string.fa_pause_circle), text(player, R.id.playPauseIndicator));
        assertNotNull(player.findViewById(R.id.playPauseIndicator).getAnimation());
        waitFor("paused", () -> string(R.string.fa_play).equals(text(player, R.id.mediaToggle)));

        // Clicking the toggle resumes, shown by the play-circle indicator and the pause glyph.
        player.findViewById(R.id.mediaToggle).performClick();
        assertEquals(string(R.string.fa_play_circle), text(player, R.id.playPauseIndicator));
        waitFor("playing", () -> string(R.string.fa_pause).equals(text(player, R.id.mediaToggle)));
    }

    @Test
    public void keysSeekWithGrowingStepsAndGoBackToLive() {
        PlayerActivity player = playing(loginAndPlay("123456"), 0);
        // Space jumps to the live edge, the reference for every offset below.
        press(player, KeyEvent.KEYCODE_SPACE);
        assertEquals(EDGE, position(player));

        press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        // Each left press steps 15 s; three presses 400 ms apart give 45 s back.
        assertEquals(EDGE - 15_000, position(player));
        sleep(400);
        press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        sleep(400);
        press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(EDGE - 45_000, position(player));
        sleep(400);
        // This fourth press comes about 1.2 s after the first, so the step grows to 30 s: 45 + 30
        // = 75 s back.
        press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("held past a second: 30 s", EDGE - 75_000, position(player));
        sleep(600);
        // After a 600 ms gap the step falls back to 15 s: 75 − 15 = 60 s back.
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("a pause starts over at 15 s", EDGE - 60_000, position(player));

        // Digit seeks traced: 4 goes back 60 s (to 120 s), 7 back 300 s (to 420 s), 9 then 6
        // forward 360 s together (to 60 s); 9 alone would pass the live edge and is ignored; 3
        // returns to EDGE.
        press(player, KeyEvent.KEYCODE_4);
        assertEquals(EDGE - 120_000, position(player));
        press(player, KeyEvent.KEYCODE_7);
        assertEquals(EDGE - 420_000, position(player));
        press(player, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_6);
        assertEquals(EDGE - 60_000, position(player));
        press(player, KeyEvent.KEYCODE_9);
        assertEquals("past the end: ignored", EDGE - 60_000, position(player));
        press(player, KeyEvent.KEYCODE_3);
        assertEquals(EDGE, position(player));
        press(player, KeyEvent.KEYCODE_4);
        // Media-next switches to the second channel, whose stream path holds /live/2/.
        press(player, KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor("next channel", () -> String.valueOf(exoPlayer(player).getVideoFormat()).contains("/live/2/"));
    }

    @Test
    public void seekButtonsTapAndHold() {
        PlayerActivity player = playing(loginAndPlay("123456"), 0);
        press(player, KeyEvent.KEYCODE_SPACE);
        player.findViewById(R.id.mrew).performClick();
        player.findViewById(R.id.mrew).performClick();
        player.findViewById(R.id.mff).performClick();
        // Two rewinds and one fast-forward leave the position 15 s back, so each tap is one 15 s
        // step.
        assertEquals(EDGE - 15_000, position(player));

        View rew = player.findViewById(R.id.mrew);
        long now = SystemClock.uptimeMillis();
        // A down event with no up holds the button; the wait expects a 15 s step then 30 s steps,
        // reaching 60 s back.
        rew.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor("held: 15 s then 30 s", () -> position(player) <= EDGE - 60_000);
        rew.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // A seek that was under way at the release still lands.
        sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        // The position after the in-flight seek lands must stay put through another 1.2 s of
        // idling, so no repeat fires after the cancel.
        long released = position(player);
        sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(released, position(player));
    }

    /** Sets the network clock to today's Sofia time of day given, and the channel's start. */
    private void liveAt(PlayerActivity player, int hour, int minute, String start) throws Exception {
        Calendar sofia = Calendar.getInstance(SOFIA);
        sofia.set(Calendar.HOUR_OF_DAY, hour);
        sofia.set(Calendar.MINUTE, minute);
        sofia.set(Calendar.SECOND, 0);
        // Seconds are zeroed but milliseconds are not, one reason the asserts allow 2 s; the
        // offset moves the network clock onto that time.
        ntp.offsetMs = sofia.getTimeInMillis() - System.currentTimeMillis();
        runTask(player, "ClockSyncRunnable");
        site.data.getJSONArray("channels").getJSONObject(0).put("start", start);
        runTask(player, "ChannelsUpdater");
        // The new start on the first row's current programme shows that the refresh has arrived.
        waitFor("start " + start, () -> ((TextView) ((ViewGroup) player.findViewById(R.id.channelsMenu)).getChildAt(0)
                .findViewById(R.id.currentProgram)).getText().toString().startsWith(start));
    }

    @Test
    public void backToTheBroadcastStartAcrossMidnightToo() throws Exception {
        PlayerActivity player = loginAndPlay("123456");
        ((ViewGroup) player.findViewById(R.id.channelsMenu)).getChildAt(0).performClick();
        press(player, KeyEvent.KEYCODE_1);
        // Before playback runs, key 1 cannot rewind to the start and says so.
        assertEquals(string(R.string.unableToRewindToStart), ShadowToast.getTextOfLatestToast());
        waitUntilPlaying(player);
        press(player, KeyEvent.KEYCODE_SPACE);

        // Not the start that the channel came with, so that the refresh is seen to arrive.
        liveAt(player, 20, 45, "20:05");
        // At 20:45 with a 20:05 start, key 1 goes 40 min back, 2,400,000 ms, and toasts the
        // programme's start and title.
        press(player, KeyEvent.KEYCODE_1);
        assertEquals(EDGE - 40 * 60_000, position(player), 2000);
        assertEquals("20:05 Новини", ShadowToast.getTextOfLatestToast());

        // At 00:10 with a 23:55 start the broadcast began the day before: after next returns to
        // the edge, prev goes 15 min back, 900,000 ms.
        liveAt(player, 0, 10, "23:55");
        player.findViewById(R.id.mediaNext).performClick();
        assertEquals(EDGE, position(player));
        player.findViewById(R.id.mediaPrev).performClick();
        assertEquals(EDGE - 15 * 60_000, position(player), 2000);
    }

    @Test
    public void muteVolumeSeekBarAndTimesUnderIt() throws Exception {
        PlayerActivity player = playing(loginAndPlay("123456"), 0);
        // Mute sets the volume to 0, and a second press restores 1.
        press(player, KeyEvent.KEYCODE_VOLUME_MUTE);
        assertEquals(0f, exoPlayer(player).getVolume(), 0);
        press(player, KeyEvent.KEYCODE_VOLUME_MUTE);
        assertEquals(1f, exoPlayer(player).getVolume(), 0);

        press(player, KeyEvent.KEYCODE_SPACE);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        format.setTimeZone(SOFIA);
        waitFor("times under the bar", () -> text(player, R.id.broadcastEndTime).length() == 8);
        long window = format.parse(text(player, R.id.broadcastEndTime)).getTime() - format.parse(text(player, R.id.broadcastStartTime)).getTime();
        // Adding a day before the modulo keeps a window across midnight positive: start 23:30:00
        // and end 00:30:00 give −82,800,000 + 86,400,000 = 3,600,000.
        assertEquals(EDGE, (window + 86400_000) % 86400_000);

        SeekBar bar = player.findViewById(R.id.mediacontroller_progress);
        waitFor("bar", () -> bar.getMax() == EDGE);
        // The listener is called directly with fromUser true, as a drag would call it; EDGE / 4 is
        // 900,000 ms into the window.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, (int) (EDGE / 4), true);
        assertEquals(EDGE / 4, position(player));
        long shown = format.parse(text(player, R.id.seekPosition)).getTime();
        // The label should read the wall time 45 min before now; formatting and parsing both sides
        // keeps only the time of day.
        long expected = format.parse(format.format(System.currentTimeMillis() - EDGE + EDGE / 4)).getTime();
        assertEquals(expected, shown, 2000);
    }

    private static boolean checked(PlayerActivity player, int id) {
        return ((RadioButton) player.findViewById(id)).isChecked();
    }

    private int bitrate(PlayerActivity player) {
        return exoPlayer(player).getVideoFormat().bitrate;
    }

    @Test
    public void keyEightTogglesStreamAndServerQuality() {
        PlayerActivity player = playing(loginAndPlay("123456"), 0);
        // A fresh start is on automatic quality with the low choice offered.
        assertTrue(checked(player, R.id.qty_auto));
        assertEquals(View.VISIBLE, player.findViewById(R.id.qty_low).getVisibility());

        // Key 8 moves to the high server, seen in hi chunklist requests, at 1,500,000 bit/s.
        press(player, KeyEvent.KEYCODE_8);
        waitFor("hi server", () -> site.requests.stream().anyMatch(r -> r.startsWith("GET live/1/hi/chunklist_")));
        waitUntilPlaying(player);
        assertTrue(checked(player, R.id.qty_high));
        assertEquals(1500000, bitrate(player));

        // A second 8 goes to low at 400,000 bit/s and toasts the choice; the high radio button
        // then switches back directly.
        press(player, KeyEvent.KEYCODE_8);
        waitFor("low", () -> checked(player, R.id.qty_low));
        waitUntilPlaying(player);
        assertEquals(400000, bitrate(player));
        assertEquals(string(R.string.quality) + ": " + string(R.string.qty_low), ShadowToast.getTextOfLatestToast());

        player.findViewById(R.id.qty_high).performClick();
        assertEquals(1500000, bitrate(player));

        ((ViewGroup) player.findViewById(R.id.channelsMenu)).getChildAt(1).performClick();
        waitFor("cid 2", () -> String.valueOf(exoPlayer(player).getVideoFormat()).contains("/live/2/"));
        waitUntilPlaying(player);
        // On the second channel key 8 only toasts noMBRMessage, and the low choice is hidden.
        press(player, KeyEvent.KEYCODE_8);
        assertEquals(string(R.string.noMBRMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.qty_low).getVisibility());
    }

    @Test
    public void helpAfterLoginAndOnKeyZeroQualityHelpOnce() {
        typeCode("123456");
        Intent intent = started(PlayerActivity.class);
        PlayerActivity player = open(PlayerActivity.class, intent).get();
        // The showHelp intent from login opens both help views; up closes the quality help first.
        waitFor("help", () -> player.findViewById(R.id.helpView) != null && player.findViewById(R.id.mbrHelpView) != null);
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        assertNull(player.findViewById(R.id.mbrHelpView));
        press(player, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        assertNotNull(player.findViewById(R.id.helpView));
        press(player, KeyEvent.KEYCODE_2);
        assertNull(player.findViewById(R.id.helpView));

        // Key 0 reopens the help, and back closes it.
        press(player, KeyEvent.KEYCODE_0);
        assertNotNull(player.findViewById(R.id.helpView));
        press(player, KeyEvent.KEYCODE_BACK);
        assertNull(player.findViewById(R.id.helpView));

        // Opened again without an intent, the player shows neither help once its three channels
        // have loaded.
        PlayerActivity again = open(PlayerActivity.class, null).get();
        waitFor("channels", () -> ((ViewGroup) again.findViewById(R.id.channelsMenu)).getChildCount() == 3);
        assertNull(again.findViewById(R.id.mbrHelpView));
        assertNull(again.findViewById(R.id.helpView));
    }

    @Test
    public void backTwiceWhilePlayingExits() {
        PlayerActivity player = playing(loginAndPlay("123456"), 0);
        press(player, KeyEvent.KEYCODE_4);
        // The first back only toasts, and moves from 60 s behind to the live edge.
        press(player, KeyEvent.KEYCODE_BACK);
        assertEquals(string(R.string.pressBackAgainToExit), ShadowToast.getTextOfLatestToast());
        assertEquals(EDGE, position(player));
        press(player, KeyEvent.KEYCODE_BACK);
        Intent exit = started(LoginActivity.class);
        // The second back starts login with EXIT set, and that login screen finishes itself.
        assertTrue(exit.getBooleanExtra("EXIT", false));
        LoginActivity login = open(LoginActivity.class, exit).get();
        assertTrue(login.isFinishing());
    }
}
