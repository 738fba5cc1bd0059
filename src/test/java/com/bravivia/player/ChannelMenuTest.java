/*
 * Exercises PlayerActivity's channel menu against the inherited stub site. It covers which
 * channels are listed and with what programme text, and how clicks, Enter and media keys start a
 * channel. It checks the rewritten playlist that gets played, and what a refused, empty or
 * unanswered channel shows. It also covers arrow-key, swipe and tap navigation, and the timer that
 * hides the menu. The helpers read rows by index and count channel requests from the stub's
 * request log.
 */
package com.bravivia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravivia.player.activities.PlayerActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The channel menu, watching a channel, moving in the menu. */
@RunWith(RobolectricTestRunner.class)
public class ChannelMenuTest extends StubbedTest {
    /**
     * Rows are the menu's children in list order, so index 0 is the first channel shown.
     */
    private static View row(PlayerActivity player, int index) {
        return ((ViewGroup) player.findViewById(R.id.channelsMenu)).getChildAt(index);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean menuShown(PlayerActivity player) {
        return player.findViewById(R.id.channelScroll).getVisibility() == View.VISIBLE;
    }

    /**
     * Selection is visible only through the background drawable of the row's inner view.
     */
    private static boolean selected(View row) {
        return shadowOf(row.findViewById(R.id.channelMenuInner).getBackground()).getCreatedFromResId() == R.drawable.selectedborder;
    }

    /**
     * Counts GET requests to teko/getchaclap_mbr whose query holds the exact parameter cid=<cid>.
     * Splitting on & means a query such as cid=12&q=1 does not count for cid 1.
     */
    private int channelRequests(String cid) {
        return (int) site.requests.stream().filter(r -> r.startsWith("GET teko/getchaclap_mbr?")
                && Arrays.asList(r.substring(r.indexOf('?') + 1).split("&")).contains("cid=" + cid)).count();
    }

    @Test
    public void menuShowsEveryGoodChannelAndARefreshUpdatesIt() throws Exception {
        // A programme for a channel that the menu does not list is passed over, as is a channel without is_free.
        site.data.getJSONObject("programme").put("9", new JSONObject());
        site.data.getJSONArray("channels").put(new JSONObject().put("cid", "5").put("rec", 0));
        PlayerActivity player = loginAndPlay("123456");
        assertTrue(menuShown(player));
        ViewGroup menu = player.findViewById(R.id.channelsMenu);
        // Three rows: the added channel 5 and the programme for 9 both leave the count unchanged.
        assertEquals(3, menu.getChildCount());

        View first = row(player, 0);
        assertEquals("БНТ 1", text(first, R.id.channelName));
        // The current programme shows its start, name and length in minutes; the next programme
        // shows only its start and name.
        assertEquals("20:00 Новини (60 мин)", text(first, R.id.currentProgram));
        assertEquals("21:00 Филм", text(first, R.id.nextProgram));
        assertEquals(42, ((ProgressBar) first.findViewById(R.id.progress)).getProgress());
        assertEquals(View.VISIBLE, first.findViewById(R.id.isFree).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.recordingsLabel).getVisibility());
        View second = row(player, 1);
        assertEquals("23:30 Шоу", text(second, R.id.currentProgram));
        // The second row's next programme has a time but no name, and the label shows just the
        // time.
        assertEquals("00:30", text(second, R.id.nextProgram));
        assertEquals(View.INVISIBLE, second.findViewById(R.id.isFree).getVisibility());
        assertEquals(View.INVISIBLE, row(player, 2).findViewById(R.id.recordingsLabel).getVisibility());
        // Programme labels appear only after a later answer, so the test polls; the second row's
        // label stays invisible.
        waitFor("programme labels", () -> first.findViewById(R.id.programmeLabel).getVisibility() == View.VISIBLE
                && row(player, 2).findViewById(R.id.programmeLabel).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, second.findViewById(R.id.programmeLabel).getVisibility());
        waitFor("logo and background", () -> ((ImageView) first.findViewById(R.id.channelLogo)).getDrawable() instanceof BitmapDrawable
                && ((ImageView) first.findViewById(R.id.screenShot)).getDrawable() instanceof BitmapDrawable);

        // After the stub's first channel is changed and ChannelsUpdater runs, the existing row
        // must update in place: still three rows, with the new name and 5 minutes.
        site.data.getJSONArray("channels").getJSONObject(0).put("name", "Време").put("diration", "5");
        runTask(player, "ChannelsUpdater");
        waitFor("refresh", () -> text(first, R.id.currentProgram).equals("20:00 Време (5 мин)"));
        assertEquals(3, menu.getChildCount());
    }

    @Test
    public void clickedChannelPlaysItsRewrittenPlaylist() throws Exception {
        PlayerActivity player = loginAndPlay("123456");
        waitFor("logo", () -> ((ImageView) row(player, 0).findViewById(R.id.channelLogo)).getDrawable() instanceof BitmapDrawable);
        row(player, 0).performClick();
        // The splash shows as soon as the row is clicked, before the server answers.
        assertEquals(View.VISIBLE, player.findViewById(R.id.splashScreen).getVisibility());
        waitUntilPlaying(player);
        // Exactly one request for cid 1, so a click fetches the channel once.
        assertEquals(1, channelRequests("1"));
        assertEquals(string(R.string.mrbQty, string(R.string.qty_low)), ShadowToast.getTextOfLatestToast());
        assertTrue(!menuShown(player));
        assertEquals(View.VISIBLE, player.findViewById(R.id.explayerView).getVisibility());

        // The intent's url extra points at the playlist cached as a local file; removing "file:"
        // leaves its path.
        String cached = player.getIntent().getStringExtra("url");
        String playlist = new String(Files.readAllBytes(Paths.get(cached.substring("file:".length()))), StandardCharsets.UTF_8);
        // With limit -1, split keeps trailing empties, so parts minus one counts the occurrences:
        // three variants carry the avc1.77.30 codecs, and none is left with avc1.66.30.
        assertEquals(playlist, 3, playlist.split("CODECS=\"avc1.77.30,mp4a.40.2\"", -1).length - 1);
        assertTrue(playlist, !playlist.contains("avc1.66.30"));
        // The variant lines become absolute addresses in the low folder of the stream site, and
        // the player then fetches a chunklist from there.
        assertTrue(playlist, playlist.contains("\nhttp://streamsite.example/live/1/low/chunklist_b1500000.m3u8"));
        assertTrue(site.requests.stream().anyMatch(r -> r.startsWith("GET live/1/low/chunklist_b")));
    }

    @Test
    public void enterAndMediaKeysChangeChannelsWrappingAround() {
        PlayerActivity player = loginAndPlay("123456");
        // With nothing selected, the first arrow only selects row 0 (see the up/down test), so two
        // downs land on row 1, which is cid 2.
        press(player, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        waitFor("cid 2", () -> channelRequests("2") == 1);
        waitUntilPlaying(player);
        assertNotEquals(string(R.string.mrbQty, string(R.string.qty_low)), ShadowToast.getTextOfLatestToast());

        // Next from cid 2 goes to 3, next again wraps to 1, and previous wraps back to 3. The last
        // wait also requires the playing format to come from /live/3/.
        press(player, KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor("cid 3", () -> channelRequests("3") == 1);
        press(player, KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor("wrapped to cid 1", () -> channelRequests("1") == 1);
        press(player, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitFor("wrapped back to cid 3", () -> channelRequests("3") == 2
                && String.valueOf(exoPlayer(player).getVideoFormat()).contains("/live/3/"));
    }

    @Test
    public void forbiddenChannelShowsTheServersTextAndNoStreamHidesTheSplash() throws Exception {
        // With code 222222, the second row is refused, and the toast shows the server's own text.
        PlayerActivity player = loginAndPlay("222222");
        View splash = player.findViewById(R.id.splashScreen);
        waitFor("logo", () -> ((ImageView) row(player, 0).findViewById(R.id.channelLogo)).getDrawable() instanceof BitmapDrawable);
        row(player, 1).performClick();
        waitForToast("Каналът изисква абонамент");
        // After the refusal the splash is hidden again.
        assertEquals(View.INVISIBLE, splash.getVisibility());

        // An answer without a stream, then no answer at all.
        site.data.getJSONArray("channels").getJSONObject(0).put("bitrates", new JSONArray());
        row(player, 0).performClick();
        assertEquals(View.VISIBLE, splash.getVisibility());
        waitFor("splash hidden", () -> splash.getVisibility() == View.INVISIBLE);
        // With the site stopped there is no answer at all; the finally starts it again even if an
        // assertion fails.
        site.stop();
        try {
            row(player, 0).performClick();
            assertEquals(View.VISIBLE, splash.getVisibility());
            waitFor("splash hidden without an answer", () -> splash.getVisibility() == View.INVISIBLE);
        } finally {
            site.start();
        }
    }

    @Test
    public void upAndDownWrapMenuKeyTogglesBackCloses() {
        PlayerActivity player = loginAndPlay("123456");
        // The first up selects row 0 without moving, the second wraps to the last row, 2, and down
        // wraps back to 0.
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(selected(row(player, 0)));
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(selected(row(player, 2)));
        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(selected(row(player, 0)));

        // MENU toggles the menu both ways, while BACK only closes it.
        press(player, KeyEvent.KEYCODE_MENU);
        assertTrue(!menuShown(player));
        press(player, KeyEvent.KEYCODE_MENU);
        assertTrue(menuShown(player));
        press(player, KeyEvent.KEYCODE_BACK);
        assertTrue(!menuShown(player));
    }

    /**
     * Sends a down and an up 100 ms apart at y 300. Equal x values make a tap, and different ones
     * a horizontal swipe.
     */
    private static void touch(PlayerActivity player, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void swipeHidesAndShowsTheMenu() {
        PlayerActivity player = loginAndPlay("123456");
        int width = player.getWindow().getDecorView().getWidth();
        // A swipe from x 10 to 80% of the width toggles the menu, so the same swipe twice hides it
        // and then shows it.
        touch(player, 10, width * 0.8f);
        waitFor("hidden by swipe", () -> !menuShown(player));
        touch(player, 10, width * 0.8f);
        waitFor("shown by swipe", () -> menuShown(player));
    }

    @Test
    public void tapTogglesTheControls() {
        PlayerActivity player = loginAndPlay("123456");
        int width = player.getWindow().getDecorView().getWidth();
        // Back first closes the menu so the taps land on the video area, where the controls start
        // hidden.
        press(player, KeyEvent.KEYCODE_BACK);
        View controls = player.findViewById(R.id.controls);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        // Each tap in the middle of the screen flips the controls between visible and invisible.
        touch(player, width / 2f, width / 2f);
        assertEquals(View.VISIBLE, controls.getVisibility());
        touch(player, width / 2f, width / 2f);
        assertEquals(View.INVISIBLE, controls.getVisibility());
    }

    @Test
    public void openMenuHidesByItselfOnlyWhilePlaying() throws Exception {
        PlayerActivity player = loginAndPlay("123456");
        // Twelve ticks of ChannelMenuTimer before anything plays must leave the menu open.
        for (int second = 0; second < 12; second++) {
            runTask(player, "ChannelMenuTimer");
        }
        assertTrue(menuShown(player));

        row(player, 0).performClick();
        waitUntilPlaying(player);
        // Once playback has started, MENU opens the menu again.
        press(player, KeyEvent.KEYCODE_MENU);
        assertTrue(menuShown(player));
        // The activity's own timer counts the seconds.
        waitFor("menu hidden after secsToHideChannels", () -> !menuShown(player));
    }
}
