package com.bravivia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravivia.player.activities.PlayerActivity;
import com.bravivia.player.model.Broadcast;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The recordings and programme lists, and playing a recording. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest extends StubbedTest {
    private static ListView list(PlayerActivity player) {
        return player.findViewById(R.id.includedList);
    }

    /** The list as shown: a line a row, headers in brackets. */
    private static String rows(PlayerActivity player) {
        ListAdapter adapter = list(player).getAdapter();
        StringBuilder rows = new StringBuilder();
        // A missing adapter gives an empty string, so waitForRows keeps polling until the list is
        // filled.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Broadcast row = (Broadcast) adapter.getItem(i);
            // Disabled items are the day headers, as the header test checks; brackets keep a
            // header apart from a row with the same text.
            rows.append(adapter.isEnabled(i) ? row.time + " " + row.name : "[" + row.time + " " + row.name + "]").append('\n');
        }
        return rows.toString();
    }

    private static void waitForRows(PlayerActivity player, String expected) {
        // Both text and visibility must hold: while a recording plays the adapter still holds
        // these rows but the list is invisible.
        waitFor(expected, () -> expected.equals(rows(player)) && list(player).getVisibility() == View.VISIBLE);
    }

    private static void select(PlayerActivity player, int downs) {
        for (int i = 0; i < downs; i++) {
            press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        }
    }

    private long requests(String request) {
        // Counts exact matches in the site's log, so a request with other parameters is not
        // counted.
        return site.requests.stream().filter(request::equals).count();
    }

    /**
     * Days come newest first here, the reverse of the programme list; a row without a time shows
     * ??:??.
     */
    private static final String RECORDINGS_1 = "[15/12 Вторник]\n??:?? Без час\n21:00 Филм\n"
            + "[14/12 Понеделник]\n08:30 Утро\n20:00 Новини\n";

    @Test
    public void recordingPlaysToItsEndThenTheListComesBack() {
        PlayerActivity player = loginAndPlay("123456");
        select(player, 1);
        press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        waitForRows(player, RECORDINGS_1);
        assertEquals(1, requests("GET recbcast_json?cid=1"));

        // Position 2 is the Филм row: 0 is the 15/12 header and 1 the row without a time.
        View film = list(player).getAdapter().getView(2, null, list(player));
        film.performClick();
        // The clicked row gets the green drawable as soon as it is clicked, before playback is
        // ready.
        assertEquals(R.drawable.cornersgreener, shadowOf(film.getBackground()).getCreatedFromResId());
        waitForToast(string(R.string.loading) + "\nФилм");
        waitUntilPlaying(player);
        assertEquals(1, requests("GET vod/1/12/playlist.m3u8"));
        assertEquals(View.INVISIBLE, list(player).getVisibility());
        SeekBar bar = player.findViewById(R.id.mediacontroller_progress);
        // Half of the bar lands on 15 000 ms, half of the 30 s recording, and the time label
        // follows it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getMax() / 2, true);
        assertEquals(15_000, exoPlayer(player).getCurrentPosition());
        assertEquals("00:00:15", ((TextView) player.findViewById(R.id.seekPosition)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitForRows(player, RECORDINGS_1);
        assertEquals(string(R.string.ended) + "\nФилм", ShadowToast.getTextOfLatestToast());
        // The list comes back with the played recording still selected.
        assertEquals(2, list(player).getSelectedItemPosition());
    }

    @Test
    public void pausedRecordingGoesOnWhereItWasAndLiveLeavesItNoPosition() {
        PlayerActivity player = loginAndPlay("123456");
        ViewGroup first = (ViewGroup) ((ViewGroup) player.findViewById(R.id.channelsMenu)).getChildAt(0);
        first.performClick();
        waitUntilPlaying(player);
        // Live playback is paused and resumed first, so the recording opened afterwards shows
        // whether a kept position leaks into it.
        controller(player).pause().resume();
        waitUntilPlaying(player);

        first.findViewById(R.id.recordings).performClick();
        waitForRows(player, RECORDINGS_1);
        list(player).getAdapter().getView(2, null, list(player)).performClick();
        waitForToast(string(R.string.loading) + "\nФилм");
        waitUntilPlaying(player);
        // Under 5 s shows that the recording starts near its beginning rather than at a kept
        // position.
        assertTrue(String.valueOf(exoPlayer(player).getCurrentPosition()), exoPlayer(player).getCurrentPosition() < 5_000);
        SeekBar bar = player.findViewById(R.id.mediacontroller_progress);
        // The bar's max must be the recording's 30 s before half of it means 15 s.
        waitFor("the recording's bar", () -> bar.getMax() == 30_000);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getMax() / 2, true);

        // After pausing and resuming, a position from 15 s up to 20 s shows that the sought
        // position was kept, allowing for playback time while the test waits.
        controller(player).pause().resume();
        waitUntilPlaying(player);
        long position = exoPlayer(player).getCurrentPosition();
        assertTrue(String.valueOf(position), position >= 15_000 && position < 20_000);
    }

    @Test
    public void headersAreNotClickableAndTheRecordingsButtonOpensTheList() {
        PlayerActivity player = loginAndPlay("123456");
        ViewGroup second = (ViewGroup) ((ViewGroup) player.findViewById(R.id.channelsMenu)).getChildAt(1);
        second.findViewById(R.id.recordings).performClick();
        waitForRows(player, "[15/12 Вторник]\n23:30 Шоу\n");
        // Row 0 is the day header and cannot be picked; row 1 is the Шоу recording.
        assertFalse(list(player).getAdapter().isEnabled(0));
        assertTrue(list(player).getAdapter().isEnabled(1));
    }

    @Test
    public void channelWithoutRecordingsSaysSo() {
        PlayerActivity player = loginAndPlay("123456");
        select(player, 3);
        press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(string(R.string.noRecordings), ShadowToast.getTextOfLatestToast());
        // The app knows this channel has no recordings without asking: no recbcast request is made
        // for cid 3.
        assertEquals(0, requests("GET recbcast_json?cid=3"));
    }

    @Test
    public void programmeShowsOldestDayFirstAndLeftOrRightClosesIt() {
        PlayerActivity player = loginAndPlay("123456");
        select(player, 1);
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Programme days run oldest first, unlike the recordings list.
        waitForRows(player, "[16/12 Сряда]\n20:00 Новини\n21:00 Филм\n[17/12 Четвъртък]\n06:00 Сутрин утре\n");
        View row = list(player).getAdapter().getView(1, null, list(player));
        // Programme rows are for reading only and take no click.
        assertFalse(row.isClickable());

        // Pressing RIGHT again closes the list and shows the channel menu again.
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitFor("list closed", () -> list(player).getVisibility() != View.VISIBLE);
        waitFor("menu back", () -> player.findViewById(R.id.channelScroll).getVisibility() == View.VISIBLE);
    }

    @Test
    public void channelWithoutProgrammeSaysSoAndABadAnswerIsAnError() throws Exception {
        PlayerActivity player = loginAndPlay("123456");
        select(player, 2);
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(string(R.string.noProgramme), ShadowToast.getTextOfLatestToast());

        // The entry keyed 3 is removed from the site's programme data before the next RIGHT, which
        // must then end in the fetch-error toast rather than noProgramme.
        site.data.getJSONObject("programme").remove("3");
        select(player, 1);
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitForToast(string(R.string.errorFetchingProgramme));
    }
}
