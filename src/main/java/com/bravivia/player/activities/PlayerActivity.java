/*
 * Full-screen player screen for live channels and recorded broadcasts, driven mostly by
 * remote-control keys. onResume wraps an HLS SimpleExoPlayer in a Player object and reads the
 * intent to start a recording or a stored URL. It then fetches the channel list and starts one
 * scheduler thread for periodic jobs such as refreshes, pings, clock sync, idle checks and
 * re-login; onPause stops the scheduler and releases the player. Key-down events pass first
 * through timed key-sequence trackers, then to the top of a stack of key dispatchers, so help
 * overlays can take over the keys for a while. Shared fields such as playing, m_playingChannel,
 * selectedChan, currentList and correction tie the channel menu, recordings list, seek bar and
 * clock labels together.
 */
package com.bravivia.player.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravivia.player.CheckIdleMode;
import com.bravivia.player.R;
import com.bravivia.player.activities.runnables.CheckSession;
import com.bravivia.player.activities.runnables.UsageStatsUpdater;
import com.bravivia.player.components.JsonResponseHandler;
import com.bravivia.player.components.NoopHttpResponseHandler;
import com.bravivia.player.components.SeekerDelegate;
import com.bravivia.player.components.SeekerRunnable;
import com.bravivia.player.components.SeekerTouchListener;
import com.bravivia.player.components.StringArgMethod;
import com.bravivia.player.model.Broadcast;
import com.bravivia.player.model.BroadcastExecutor;
import com.bravivia.player.model.Channel;
import com.bravivia.player.model.ChannelChange;
import com.bravivia.player.model.Player;
import com.bravivia.player.model.QualityOptions;
import com.bravivia.player.model.RadioOptions;
import com.bravivia.player.utils.BgTvOnUtils;
import com.bravivia.player.utils.HttpUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends BgTvOnBaseActivity {
	private static final String EXTRA_SAVED_POSITION = "position";
	private static final String EXTRA_RECORDING_TITLE = "recordingTitle";
	private static final String EXTRA_RECORDING = "recording";
	private static final String EXTRA_URL = "url";
	/**
	 * Delay, in seconds, that retryIfNeeded0 announces and waits before replaying the same URL.
	 */
	private static final int RELOAD_RETRY_SECS = 60;
	/**
	 * Only ACTION_DOWN events whose key code is in this set reach the sequence trackers and the
	 * key dispatcher stack; every other event, and every key-up, goes straight to the base
	 * activity.
	 */
	private static final Set<Integer> KeyCodesCaptured = new HashSet<>();
	static {
		KeyCodesCaptured.addAll(Arrays.asList(new Integer[]{
				KeyEvent.KEYCODE_DPAD_CENTER,
				KeyEvent.KEYCODE_ENTER,
				KeyEvent.KEYCODE_SPACE,
				KeyEvent.KEYCODE_MENU,
				KeyEvent.KEYCODE_M,
				KeyEvent.KEYCODE_BACK,
				KeyEvent.KEYCODE_VOLUME_MUTE,
				KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_UP,
				KeyEvent.KEYCODE_MEDIA_NEXT,
				KeyEvent.KEYCODE_MEDIA_PREVIOUS,
				KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
				KeyEvent.KEYCODE_DPAD_RIGHT,
				KeyEvent.KEYCODE_MEDIA_REWIND,
				KeyEvent.KEYCODE_DPAD_LEFT,
				KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_DOWN,
				KeyEvent.KEYCODE_B,
				KeyEvent.KEYCODE_1,
				KeyEvent.KEYCODE_4,
				KeyEvent.KEYCODE_7,
				KeyEvent.KEYCODE_3,
				KeyEvent.KEYCODE_6,
				KeyEvent.KEYCODE_9,
				KeyEvent.KEYCODE_5,
				KeyEvent.KEYCODE_8,
				KeyEvent.KEYCODE_2,
				KeyEvent.KEYCODE_0,
		}));
	}
	private static final String TIME_SERVER = "pool.ntp.org";
	// A lost NTP reply ends the query after this long, so the shared timer thread goes on.
	private static final int NTP_TIMEOUT_MS = 5000;
	/**
	 * Wall-clock labels for live streams and the broadcast-start arithmetic in offsetToBeginning
	 * use this zone, because channel start times arrive as plain "HH:mm" strings that are compared
	 * with the hour and minute of the day in it.
	 */
	private static final TimeZone sofiaTimezone = TimeZone.getTimeZone("Europe/Sofia");
	/**
	 * Read from resources in readConstants; ChannelMenuTimer hides the menu once
	 * channelsVisibleFor reaches it.
	 */
	private int SECS_TO_HIDE_CHANNELS;
	/**
	 * Seconds the channel menu has stayed visible; ChannelMenuTimer adds one per tick, while
	 * showChannelsMenu and any scroll of the menu reset it to 0.
	 */
	private int channelsVisibleFor;
	/**
	 * Minutes between channel list refreshes; setTimer multiplies by 60 * 1000 to get the period
	 * in milliseconds.
	 */
	private long CHANNELS_UPDATE_INTERVAL;
    /**
     * Created in the constructor, so it is bound to the thread that builds the activity; the
     * bandwidth meter and the HLS media sources post their events through it.
     */
    private Handler handler;
	private BandwidthMeter.EventListener myBandwidthListener;

	/**
	 * Runs before onCreate, after the field initializers, so keySequenceTrackers already exists
	 * here. The tracker registered here opens OptionsActivity when 5 is pressed five times within
	 * 3 seconds of the first press. The bandwidth meter is also built here, before setupAndStart
	 * hands it to the track selector and the data source factory.
	 */
	public PlayerActivity() {
		keySequenceTrackers.add(new TimedKeyPressTracker(
				new int[] {
						KeyEvent.KEYCODE_5,
						KeyEvent.KEYCODE_5,
						KeyEvent.KEYCODE_5,
						KeyEvent.KEYCODE_5,
						KeyEvent.KEYCODE_5 }, 3, new Runnable() {
					@Override
					public void run() {
						startOptions();
					}
				}));
		myBandwidthListener = new BandwidthMeter.EventListener() {
			@Override
			public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
				Log.i("bgtv-on", "onBandwidthSample: elapsedMs=" + elapsedMs + ", long bytes=" + bytes + ", long bitrate=" + bitrate);
				TextView bandwidthView = (TextView) findViewById(R.id.bandwidth);
				// The estimate arrives in bits per second and is shown in thousands, e.g.
				// 2,500,000 becomes "Est: 2500 Kbps".
				bandwidthView.setText("Est: " + (bitrate / 1000) + " Kbps");
			}
		};
		handler = new Handler();
		bandwidthMeter = new DefaultBandwidthMeter(handler, myBandwidthListener);
	}
	/**
	 * Echo requests sent to each host, and the divisor getPingStats uses for the average.
	 */
	private static final int PING_COUNT = 2;
	private LinearLayout channelsMenu;
	private ScrollView scrollView;
	private SeekBar progress;
	private ImageView splashImage;
	private ViewGroup splashScreen;
	private Typeface fontAwesome;
	private ScheduledExecutorService timer;
	/**
	 * Set to true by actOnChannel and processIntent before any stream loads. Enter toggles pause
	 * only while it is true, and ChannelMenuTimer auto-hides the menu only while it is true.
	 */
	private boolean playing;
	/**
	 * True while a recording started from the intent plays; reset when the recording ends or a
	 * live stream starts.
	 */
	private boolean isRecording;
	/**
	 * Channel id to the bid of the recording last started on it; startListActivity passes the
	 * entry to ListRecordings.
	 */
	private Map<Integer, String> selectedBroadcasts = new HashMap<>();
	/**
	 * Every captured key-down is offered to each tracker in this list before normal dispatch.
	 */
	private List<TimedKeyPressTracker> keySequenceTrackers = new LinkedList<>();
	/**
	 * Guards the replacement and release of player in setupPlayer and playerStop.
	 */
	private final Object playerLock = new Object();
	/**
	 * True while the seek bar thumb is dragged; scrollViewVisController reports itself disabled
	 * meanwhile, so swipes do not toggle the channel menu during a drag.
	 */
	private boolean seeking;
	/**
	 * Non-null while a live channel plays; isPlayingLive tests it to switch seek bar math, labels
	 * and key meanings between live and recording modes.
	 */
	private Channel m_playingChannel;
	private SwiperDelegate swiperDelegate;
	/**
	 * Highlighted channel in the menu, also used as the base for next/previous channel and for the
	 * quality switch restart.
	 */
	private Channel selectedChan;
	private Animation playPauseAnimation;
	private TextView playPauseIndicator;
	private ListView recordings;
	private DefaultBandwidthMeter bandwidthMeter;
	/**
	 * Network time minus device time in milliseconds, added to System.currentTimeMillis wherever
	 * live wall-clock times are shown or computed; stays 0 until the first clock sync succeeds.
	 */
	private long correction;
	private VisibilityController scrollViewVisController;
	private VisibilityController dummyVisController;
	/**
	 * Runs the logo and background downloads started by downloadImages.
	 */
	private Executor downloadExecutor;
	/**
	 * Channel of the recording now playing; when playback ends its recordings list is opened
	 * again.
	 */
	private Integer recordingCid;
	/**
	 * Non-null while a recordings or programme list is open; isBroadcastListVisible and several
	 * key branches depend on it.
	 */
	private ListRecordings currentList;
	/**
	 * Insertion-ordered map keyed by channel id; channelsList holds the same channels in the same
	 * order for index-based navigation, and getChannelByCid adds to both together.
	 */
	private Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
	private List<Channel> channelsList = new LinkedList<Channel>();
	private ViewGroup controlsView;
	/**
	 * In-stream video track choice applied by the custom track selection, separate from the stored
	 * quality setting that picks between several stream URLs in actOnChannel.
	 */
	private QualityOptions lowQuality = QualityOptions.Auto;
	/**
	 * Both formats print only hours, minutes and seconds. sofia shows wall-clock times for live
	 * streams; utc turns a position into elapsed time, e.g. 3,725,000 ms prints as "01:02:05".
	 */
	private SimpleDateFormat sofia = new SimpleDateFormat("HH:mm:ss");
	private SimpleDateFormat utc = new SimpleDateFormat("HH:mm:ss");
	private Player player;
	/**
	 * Passed to actOnChannel as the failure action, so a failed channel request removes the
	 * splash.
	 */
	private StringArgMethod hideSplash = new StringArgMethod() {
		@Override
		public void act(String body) {
			hideSplash();
		}
	};
	private final RecordingsVisibilityController recordingsListVisibilityController = new RecordingsVisibilityController();
	private Channel getLiveChannel() { return m_playingChannel; }

	@SuppressWarnings("unused")
	private class RecordingsVisibilityController implements VisibilityController {
		@Override
		public boolean enabled() {
			return true;
		}

		@Override public boolean isVisible() { return recordings.getVisibility() == View.VISIBLE; }
		@Override public void show() {
			recordings.setVisibility(View.VISIBLE);
			recordings.setFocusable(true);
			recordings.requestFocus();
		}
		@Override public void hide() { recordings.setVisibility(View.INVISIBLE);
			swiperDelegate.setProperties(scrollView, scrollViewVisController);
			swiperDelegate.act(true, null);
			currentList = null;
		}
		/**
		 * Like hide() but without running the swiper, so the channel menu stays closed while a
		 * recording starts.
		 */
		void hideAndDontShowCahnnels() {
			recordings.setVisibility(View.INVISIBLE);
			swiperDelegate.setProperties(scrollView, scrollViewVisController);
			currentList = null;
		}
	}

	/**
	 * Next means one more key of the sequence matched, Success the whole sequence, Fail a wrong
	 * key and Timeout a press after the time window.
	 */
	enum KeyPressResult { Success, Fail, Timeout, Next }
    /**
     * Matches one key sequence that must be completed within intervalSeconds of its first key;
     * lastResult keeps the outcome of the latest press for processSuccessTrackers.
     */
    private class TimedKeyPressTracker {
		final private int[] sequence;
		private int index;
		private long firstHitTime;
		private final int intervalSeconds;
		private final Runnable action;
		private KeyPressResult lastResult = null;

		public TimedKeyPressTracker(final int[] sequence, int intervalSeconds, Runnable action) {
			this.intervalSeconds = intervalSeconds;
			this.sequence = sequence;
			this.action = action;
		}

		/**
		 * Clearing lastResult stops a later processSuccessTrackers pass from running the action
		 * twice.
		 */
		public void execute() {
			runOnUiThread(action);
			lastResult = null;
		}

		/**
		 * A press with no attempt running starts the clock at index 0. With the five-fives
		 * tracker, four matching presses give Next and the fifth gives Success; pressing 5, 5, 4
		 * gives Fail on the 4, and the next 5 starts over from index 0. A press more than
		 * intervalSeconds after the first gives Timeout, and that key does not start a new
		 * attempt.
		 */
		public KeyPressResult pressed(KeyEvent e) {
			if (firstHitTime == 0) {
				firstHitTime = System.currentTimeMillis();
				index = 0;
			}
			if (System.currentTimeMillis() - firstHitTime > TimeUnit.SECONDS.toMillis(intervalSeconds)) {
				firstHitTime = 0;
				lastResult = KeyPressResult.Timeout;
			} else {
				int keyCode = e.getKeyCode();
				if (keyCode == sequence[index]) {
					if (index < sequence.length - 1) {
						index++;
						lastResult = KeyPressResult.Next;
					} else {
						firstHitTime = 0;
						lastResult = KeyPressResult.Success;
					}
				} else {
					firstHitTime = 0;
					lastResult = KeyPressResult.Fail;
				}
			}
			return lastResult;
		}
	}
    /**
     * Runs once a second on the timer thread. Once the counter reaches SECS_TO_HIDE_CHANNELS it
     * posts a hide on every tick until showChannelsMenu resets it; hideChannelsMenu does nothing
     * when the menu is already hidden.
     */
    private class ChannelMenuTimer implements Runnable {
		@Override
		public void run() {
			if (isChannelsMenuVisible()) {
				channelsVisibleFor++;
			}
			if (channelsVisibleFor >= SECS_TO_HIDE_CHANNELS && playing) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideChannelsMenu();
					}
				});
			}
		}
	}
    /**
     * Downloads one image on downloadExecutor and sets it on every given view on the UI thread.
     * When the download fails the bitmap is null, so the views keep their old images and op is not
     * run.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		private ImageView[] bmImage;
		private Channel channel;
		private ChannelOp op;

        private DownloadImageTask(Channel channel, ChannelOp op, ImageView... bmImage) {
			this.channel = channel;
			this.bmImage = bmImage;
			this.op = op;
		}

        /**
         * Only the first URL is used; any error is logged and gives a null result.
         */
        protected Bitmap doInBackground(String... urls) {
			String url = urls[0];
			Bitmap bitmap = null;
			InputStream in = null;
			try {
				Log.i("bgtv-on", "Start Retrieving: [" + url + "]");
				in = new URL(url).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				Log.i("bgtv-on", "Done  Retrieving: [" + url + "]");
			} catch (Exception e) {
				Log.e("bgtv-on", e.getClass() + ":" + e.getMessage());
			} finally {
				BgTvOnUtils.close(in);
			}
			return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
			if (result != null) {
				// op runs once per target view, after that view has the bitmap; the logo download
				// passes one view and the background download passes none as op.
				for (ImageView imageView : bmImage) {
					imageView.setImageBitmap(result);
					imageView.invalidate();
					if (op != null) {
						op.op(channel);
					}
				}
			}
        }
    }
    /**
     * set marks a channel from a server id list; get reads the mark back to decide whether a label
     * is shown.
     */
    private interface GetterSetter {
		boolean get(Channel c);
		void set(Channel c);
	}
    private interface ChannelOp { void op(Channel c); }
	/**
	 * Returns whether the key was handled; dispatchKeyEvent returns that value to the system.
	 */
	private interface KeyDispatcher {
		public boolean dispatchSwitch(KeyEvent event);
	}
	/**
	 * Bottom entry of the dispatcher stack; it maps remote keys to seeking, menu navigation,
	 * channel changes, quality and volume.
	 */
	private class DefaultKeyDispatcher implements KeyDispatcher {
		@Override
		public boolean dispatchSwitch(KeyEvent event) {
			boolean handled = true;
			int code = event.getKeyCode();
			// Must run before the switch because it sets seekStep, which the left and right cases
			// use.
			updateSeekerIfNecessary(code);
			switch (code) {
				// In the channel menu this opens the programme of the highlighted channel, in an
				// open list it closes the list, and otherwise it seeks ahead by the accelerated
				// seekStep in seconds.
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					if (isBroadcastListVisible()) {
						if (isChannelsMenuVisible()) {
							showProgrammeForSelectedChannel();
						} else {
							recordingsListVisibilityController.hide();
						}
					} else {
						player.seekAheadBy(seekStep);
					}
					break;
				// Mirrors the right key: recordings for the highlighted channel, closing an open
				// list, or seeking back by seekStep seconds.
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					if (isBroadcastListVisible()) {
						if (isChannelsMenuVisible()) {
							showRecordingsForSelectedChannel();
						} else {
							recordingsListVisibilityController.hide();
						}
					} else {
						player.seekBackBy(seekStep);
					}
					break;
				// Fixed jumps in seconds: 4 and 6 move one minute, 7 and 9 five minutes.
				case KeyEvent.KEYCODE_4:
					player.seekBackBy(60);
					break;
				case KeyEvent.KEYCODE_6:
					player.seekAheadBy(60);
					break;
				case KeyEvent.KEYCODE_7:
					player.seekBackBy(300);
					break;
				case KeyEvent.KEYCODE_9:
					player.seekAheadBy(300);
					break;
				// Ignored while a recording plays. toggleQuality runs only when the stream has
				// several video tracks; toggleQualityMbr runs only when the channel request
				// returned several URLs, otherwise a toast says there is no choice.
				case KeyEvent.KEYCODE_8:
					if (!isRecording) {
						if (!singleTrack) {
							toggleQuality();
						}
						if (!singleTrackMbr) {
							toggleQualityMbr();
						} else {
							BgTvOnUtils.showCenteredToast(PlayerActivity.this, R.string.noMBRMessage);
						}
					}
					break;
				case KeyEvent.KEYCODE_0:
					showHelp();
					break;
				// On a live channel this jumps to the start of the current broadcast; otherwise
				// the base activity gets the key.
				case KeyEvent.KEYCODE_1:
				case KeyEvent.KEYCODE_B:
					if (!isPlayingLive()) {
						handled = PlayerActivity.super.dispatchKeyEvent(event);
					} else {
						rewindToBroadcastStart();
					}
					break;
				case KeyEvent.KEYCODE_3:
					player.backToLive();
					break;
				// With nothing open the channel menu opens; with a list open the ListView gets the
				// key; with the menu open the highlight moves down or up by one.
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_UP:
					if (!isBroadcastListVisible()) {
						showChannelsMenu();
					} else if (currentList != null) {
						handled = recordings.dispatchKeyEvent(event);
					} else {
						boolean down = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN;
						selectChannelInc(down ? 1 : -1);
					}
					break;
				// With nothing open, Enter toggles pause once playing is true and opens the menu
				// before that. With the menu open it switches to the highlighted channel; with a
				// list open the ListView gets the key.
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_SPACE:
					if (!isBroadcastListVisible()) {
						if (playing) {
							player.togglePause();
						} else {
							toggleChannelsMenu();
						}
					} else if (!isBroadcastListVisible()) {
						toggleChannelsMenu();
					} else if (isChannelsMenuVisible() && selectedChan != null) {
						changeChannel(selectedChan.cid);
					} else if (currentList != null) {
						handled = recordings.dispatchKeyEvent(event);
					}
					break;
				// Ignored while a list is open.
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_Z:
					if (currentList == null) {
						toggleChannelsMenu();
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					changeChannelInc(+1);
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					changeChannelInc(-1);
					break;
				// reactOnBackButton chooses between closing the menu or list, opening the menu, or
				// the double-back exit.
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_M:
					reactOnBackButton();
					break;
				case KeyEvent.KEYCODE_VOLUME_MUTE:
					player.toggleMute();
					break;
				// Volume keys change the music stream and show the system volume UI.
				case KeyEvent.KEYCODE_VOLUME_DOWN:
				case KeyEvent.KEYCODE_VOLUME_UP:
					AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
					if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
						audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
					} else {
						audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
					}
					break;
				default:
					handled = PlayerActivity.super.dispatchKeyEvent(event);
					break;
			}
			return handled;
		}
	}
	/**
	 * Runs every 15 seconds. Only key events update lastKeyEvent; touches do not. After more than
	 * maxSilenceMinutes without a key it warns, pauses, opens the channel menu if nothing is shown
	 * and logs out.
	 */
	private class ClockIndlenessRunnable implements Runnable {
		private long maxSilenceDuration;
		public ClockIndlenessRunnable() {
			// Read when setTimer builds the runnable, so every resume rereads the resource.
			maxSilenceDuration = TimeUnit.MINUTES.toMillis(getResources().getInteger(R.integer.maxSilenceMinutes));
		}
		@Override public void run() {
			long silence = System.currentTimeMillis() -	lastKeyEvent;
			Log.i("bgtv-on", "Silence: " + silence);
			if ( silence > maxSilenceDuration) {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						showCenteredToast(R.string.inactivityWarning);
						player.stop();
						if (!isBroadcastListVisible() && !isChannelsMenuVisible()) {
							toggleChannelsMenu();
						}
						CheckIdleMode.logout(PlayerActivity.this);
					}
				});
			}
		}
	}
	/**
	 * Scheduled at once and then every 222 minutes; when a query fails, correction keeps its
	 * previous value.
	 */
	private class ClockSyncRunnable implements Runnable {
        @Override
        public void run() {
			try {
				long networkTime = getCurrentNetworkTime();
				// If the server says 10:00:05.000 while the device says 10:00:00.000, correction
				// becomes +5000 ms.
				correction = networkTime - System.currentTimeMillis();
			} catch (Exception e) {
				Log.e("bgtv-on", "Error getting network time.", e);
			}
        }

        /**
         * Uses the server transmit timestamp as the current time, without adjusting for network
         * delay; close in finally frees the socket even when the query times out.
         */
        private long getCurrentNetworkTime() throws IOException {
			NTPUDPClient timeClient = new NTPUDPClient();
			timeClient.setDefaultTimeout(NTP_TIMEOUT_MS);
			InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
			TimeInfo timeInfo;
			try {
				timeInfo = timeClient.getTime(inetAddress);
			} finally {
				timeClient.close();
			}
			long returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();
			Date time = new Date(returnTime);
			Log.d("bgtv-on", "Time from " + TIME_SERVER + ": " + time);
			return returnTime;
		}
		
		private void setSystemDate(long networkTime) {
			String dateString = new SimpleDateFormat("MMddHHmmyyyy.ss").format(new Date(networkTime));
			tryExec(networkTime, "su", "-c", "date " + dateString);
		}
		
		private boolean tryExec(long networkTime, String... args) {
			try {
				Pair<String, Integer> ret = exec(args);
				if (ret.second == 0) {
					Log.e("bgtv-on", "Successfully set system time to." + new Date(networkTime));
					return true;
				}
				Log.e("bgtv-on", "Unable to set system time.\n" + ret.first);
			} catch (Exception e) {
				Log.e("bgtv-on", "Unable to set system time.", e);
			}
			return false;
		}
    }

    /**
     * Refreshes the seek bar and its labels once a second from the timer thread;
     * updateSeekbarPosition posts the view changes to the UI thread.
     */
    private class SeekBarTracker implements  Runnable {
        @Override
        public void run() {
			updateSeekbarPosition();
		}
    }

    /**
     * Runs at a random 5 to 9 minute period and posts ping() to the UI thread, which starts the
     * HTTP request for the server list.
     */
    private class Pinger implements  Runnable {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        ping();
                    } catch (Exception e) {
                        Log.i("bgtv-on", "Error: ", e);
                    }
                }
            });
        }
    }
	private class ResponseHandler extends NoopHttpResponseHandler {
		ResponseHandler() { super(PlayerActivity.this); }
	}
	/**
	 * Refreshes the channel list without opening the menu or changing the selection; addChannel
	 * reuses existing views and reloads only images and texts.
	 */
	private class ChannelsUpdater implements Runnable {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override public void run() { fetchChannels(false, null); }
			});
		}
    }
	/**
	 * ShowSeekBar and ShowAll do the same thing in doToggleControlsView.
	 */
	enum ShowOptions {
		Hide,
		ShowSeekBar,
		ShowAll, 
	}
	/**
	 * Always reports itself visible and enabled and ignores show and hide; the recording executor
	 * installs it on the recordings list before the final swipe.
	 */
	private class DummyVisibilityController implements VisibilityController {
		@Override public void hide() { }
		@Override public boolean isVisible() { return true; }
		@Override public void show() { }
		@Override public boolean enabled() { return true; }
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readConstants();
		basicSetup();
		assignComponents();
    }
	private void assignComponents() {
		fontAwesome = Typeface.createFromAsset(getAssets(),"raw/fontawesome-webfont.ttf");
		splashScreen = (ViewGroup) findViewById(R.id.splashScreen);
		splashImage = (ImageView) findViewById(R.id.splashImage);
		scrollView = (ScrollView) findViewById(R.id.channelScroll);
		channelsMenu = (LinearLayout) findViewById(R.id.channelsMenu);
		progress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		recordings = (ListView) findViewById(R.id.includedList);
	}

	/**
	 * Only the button that becomes checked updates lowQuality. The custom track selection reads
	 * lowQuality on each call, so the new choice applies to later chunks.
	 */
	private void setupMediaQualityButtons() {
		RadioButton btnMediaAuto = (RadioButton) findViewById(R.id.qty_auto);
		btnMediaAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (b) {
					lowQuality = QualityOptions.Auto;
				}
			}
		});
		RadioButton btnMediaHigh = (RadioButton) findViewById(R.id.qty_high);
		btnMediaHigh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (b) {
					lowQuality = QualityOptions.Hi;
				}
			}
		});
		RadioButton btnMediaLow = (RadioButton) findViewById(R.id.qty_low);
		btnMediaLow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (b) {
					lowQuality = QualityOptions.Low;
				}
			}
		});
	}

	private void playLive0(Player player, String url) {
		getIntent().removeExtra(EXTRA_RECORDING);
		player.play(new ChannelChange(url));
	}

	/**
	 * File URLs, such as the cached playlist stored in EXTRA_URL by an earlier play, are played
	 * directly. Other URLs are downloaded, rewritten by forceAddCodecInfo, written under
	 * cache/cached and played from that file with the requested position. A failure while writing
	 * shows a network error and opens the channel menu.
	 */
	private void playLive(final Player player, final ChannelChange cc) {
		getIntent().removeExtra(EXTRA_RECORDING);
		isRecording = false;
		Uri passed = Uri.parse(cc.url);
		if (passed.getScheme().equals("file")) {
			player.play(cc);
		} else {
			HttpUtils.getByUrl(cc.url, null, new NoopHttpResponseHandler(this) {
				@Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						File cache = getCacheDir();
						File dir = new File(cache, "cached");
						// createTempFile only supplies a unique name; the data is written under
						// cache/cached, and FileUtils creates that directory when needed.
						File dest = new File(dir, File.createTempFile("playlist", ".m3u8").getName());
						FileUtils.writeByteArrayToFile(dest, forceAddCodecInfo(cc.url, responseBody));
						player.play(new ChannelChange(Uri.fromFile(dest).toString(), cc.position));
					} catch (Exception e) {
						showCenteredToast(R.string.networkError);
						showChannelsMenu();
					}
				}
			});
		}
		
	}
	/**
	 * Reluctant match, so each CODECS="..." attribute is replaced on its own and not merged with
	 * the next one on the line.
	 */
	private Pattern correctCodecInfo = Pattern.compile("(?m)(CODECS=\".*?\")");
	/**
	 * Matches a chunk list reference at the start of a line, that is a relative playlist URL.
	 */
	private Pattern prependHostToChunkList = Pattern.compile("(?m)(^chunklist_)");
	// Rewrites the playlist so it declares fixed codecs and absolute chunk list URLs.
	private byte[] forceAddCodecInfo(String url, byte[] responseBody) {
		String out = new String(responseBody);
		Matcher m = null;
		out = correctCodecInfo.matcher(out).replaceAll("CODECS=\"avc1.77.30,mp4a.40.2\"");
		String parentUrl = new File(url).getParent();
		if (!parentUrl.startsWith("http://")) {
			parentUrl = parentUrl.replaceFirst(":/", "://");
		}
		while ((m = prependHostToChunkList.matcher(out)).find()) {
			out = m.replaceFirst(parentUrl + "/" + m.group());
		}
		Log.i("bgtv-on", out);
		return out.getBytes();
	}

	/**
	 * Shows the loading text and title only when the recording title extra is present.
	 */
	private void showRecordingTitleToast() {
		if (getIntent().hasExtra(EXTRA_RECORDING_TITLE)) {
			String title = getIntent().getStringExtra(EXTRA_RECORDING_TITLE);
			String loading = getResources().getString(R.string.loading);
			showCenteredToast(loading + "\n" + title);
		}
	}

	private void setupOptionsButton() {
		Button options = (Button) findViewById(R.id.options);
		options.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startOptions();
			}
		});
	}
	private void startOptions() {
		Intent optionsIntent = new Intent(PlayerActivity.this, OptionsActivity.class);
		startActivity(optionsIntent);
	}

	/**
	 * Time of the latest key event, read by ClockIndlenessRunnable; setupAndStart also resets it
	 * so idle time counts from the resume.
	 */
	private long lastKeyEvent;
	/**
	 * Time of the first back press for checkAndRestart's double-press test.
	 */
	private long prevBackTime;

	@Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		return swiperDelegate.delegate(motionEvent) || super.dispatchTouchEvent(motionEvent);
    }
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		lastKeyEvent = System.currentTimeMillis();
		String toShow = event.getKeyCode() + " » " + event;
		Log.e("bgtv-on", toShow);
		boolean handled;
		if (KeyCodesCaptured.contains(event.getKeyCode()) && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (checkTrackers(event)) {
                processSuccessTrackers();
				handled = true;
			} else {
				handled = getKeyDispatcher().dispatchSwitch(event);
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
	/**
	 * Runs the action of each tracker whose latest press completed its sequence.
	 */
	private void processSuccessTrackers() {
		for (int i = 0; i < keySequenceTrackers.size(); i++) {
			TimedKeyPressTracker timedKeyPressTracker = keySequenceTrackers.get(i);
			if (timedKeyPressTracker.lastResult == KeyPressResult.Success) {
				timedKeyPressTracker.execute();
			}
		}
		
	}
	/**
	 * Every tracker gets the key even after an earlier one matched; the key counts as consumed
	 * when any of them returns Next or Success.
	 */
	private boolean checkTrackers(KeyEvent event) {
		boolean ret = false;
		for (int i = 0; i < keySequenceTrackers.size(); i++) {
			TimedKeyPressTracker timedKeyPressTracker = keySequenceTrackers.get(i);
			KeyPressResult r = timedKeyPressTracker.pressed(event);
			ret = ret? true : r == KeyPressResult.Next || r == KeyPressResult.Success;
		}
		return ret;
	}
	
	/**
	 * Time of the last left or right press; a gap of more than 500 ms ends the acceleration run.
	 */
	private long lastSeek = 0;
	/**
	 * Start of the current run of left or right presses; not moved when the speed index rises, so
	 * each threshold counts from the first press.
	 */
	private long seekStart = 0;
	/**
	 * Index into SeekerRunnable.hold and steps; -1 means no run is active.
	 */
	private int seekSpeedIndex = -1;
	private int seekStep = 0;
	/**
	 * Consecutive left or right presses less than 500 ms apart raise the speed index by at most
	 * one per press, once the run has lasted hold[index] * 100 ms, and stop at the last index. Any
	 * other key resets the run. If hold[0] were 10, presses held for 1000 ms would move from
	 * steps[0] to steps[1].
	 */
	private void updateSeekerIfNecessary(int code) {
		if (code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (seekSpeedIndex != -1 && System.currentTimeMillis() - lastSeek > 500) {
				seekSpeedIndex = -1;
			}
			lastSeek = System.currentTimeMillis();
			if (seekSpeedIndex == -1) {
				seekSpeedIndex = 0;
				seekStart = System.currentTimeMillis();
			} else {
				long duration = System.currentTimeMillis() - seekStart;
				if (duration >= SeekerRunnable.hold[seekSpeedIndex] * 100 && seekSpeedIndex != SeekerRunnable.hold.length - 1) {
					seekSpeedIndex++;
				}
			}
			seekStep = SeekerRunnable.steps[seekSpeedIndex];
		} else {
			seekSpeedIndex = -1;
		}
	}

	/**
	 * Dispatcher stack with the active entry at index 0; the default dispatcher is added first, so
	 * it sits at the bottom.
	 */
	private KeyDispatcher defaultKeyDispatcher = new DefaultKeyDispatcher();
	private List<KeyDispatcher> keyDispatchers = new LinkedList<KeyDispatcher>();
	{
		keyDispatchers.add(defaultKeyDispatcher);
	}

	/**
	 * Pushes and pops must pair up, or the stack loses the default dispatcher at index 0.
	 */
	private KeyDispatcher getKeyDispatcher() {
		return keyDispatchers.get(0);
	}
	private void pushKeyDispatcher(KeyDispatcher d) {
		keyDispatchers.add(0, d);
	}
	private void popKeyDispatcher() {
		keyDispatchers.remove(0);
	}
	/**
	 * Cycles the stored quality, skipping Auto, then restarts the highlighted channel at the
	 * current position. If the enum holds only Auto, Hi and Low, this alternates between Hi and
	 * Low.
	 */
	private void toggleQualityMbr() {
		QualityOptions mbrQty = BgTvOnUtils.getQualitySettings(this);
		int next = mbrQty.ordinal();
		do {
			next = (next + 1) % QualityOptions.values().length;
		} while (next == QualityOptions.Auto.ordinal());
		mbrQty = QualityOptions.values()[next];
		BgTvOnUtils.setQualitySettings(this, mbrQty);
		String msg = getResources().getString(R.string.quality) + ": " + getResources().getString(mbrQty.nameId);
		showCenteredToast(msg);
		changeChannelWithPosition(selectedChan.cid, player.getCurrentPosition());
	}

	/**
	 * Inflates the help view into the main layout and pushes a dispatcher that scrolls it 20 px
	 * with up and down and closes it on any other captured key, popping itself.
	 */
	private void showHelp() {
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainPlayerLayout);
		final ScrollView scroll = (ScrollView) getLayoutInglater().inflate(R.layout.help, mainLayout, true).findViewById(R.id.helpScroll);
		pushKeyDispatcher(new KeyDispatcher() {
			@Override public boolean dispatchSwitch(KeyEvent event) {
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_DPAD_UP: {
						scroll.scrollBy(0, -20);
					}break;
					case KeyEvent.KEYCODE_DPAD_DOWN: {
						scroll.scrollBy(0, +20);
					}break;
					default: {
						View help = findViewById(R.id.helpView);
						((ViewGroup) help.getParent()).removeView(help);
						popKeyDispatcher();
					}break;
				}
				return true;
			}
		});
	}
	/**
	 * Shown only when the resource allows it; any captured key closes it and stores showQtyHelp =
	 * No, so channelsFetched does not show it again.
	 */
	private void showQtyHelp() {
		if (getResources().getBoolean(R.bool.showNewInThisVersion)) {
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainPlayerLayout);
			getLayoutInglater().inflate(R.layout.mbrhelp, mainLayout, true);
			pushKeyDispatcher(new KeyDispatcher() {
				@Override
				public boolean dispatchSwitch(KeyEvent event) {
					View help = findViewById(R.id.mbrHelpView);
					((ViewGroup) help.getParent()).removeView(help);
					popKeyDispatcher();
					BgTvOnUtils.setProperty(PlayerActivity.this, "showQtyHelp", RadioOptions.No);
					return true;
				}
			});
		}
	}
	/**
	 * Both start true. The track selector updates singleTrack from the video track count, and
	 * actOnChannel updates singleTrackMbr from the number of stream URLs.
	 */
	private boolean singleTrack = true;
	private boolean singleTrackMbr = true;

	/**
	 * Cycles through every quality value, Auto included; the custom track selection reads
	 * lowQuality directly, so the change needs no reload.
	 */
	private void toggleQuality() {
		int next = (lowQuality.ordinal() + 1) % QualityOptions.values().length;
		lowQuality = QualityOptions.values()[next];
		String msg = getResources().getString(R.string.quality) + ": " + getResources().getString(lowQuality.nameId);
		showCenteredToast(msg);
	}

	/**
	 * Checks run in this order: close the menu, swipe away an open list, open the menu while
	 * nothing plays yet, else the double-back exit check.
	 */
	private void reactOnBackButton() {
		if (isChannelsMenuVisible()) {
			hideChannelsMenu();
		} else if (isBroadcastListVisible()) {
			swiperDelegate.act(true, new Runnable() {
				@Override public void run() {
					recordingsListVisibilityController.hide();
				}
			});
		} else if (!playing) {
			showChannelsMenu();
		} else {
			checkAndRestart();
		}
	}

	/**
	 * Active only when restartOnDoubleBack is set. A second back within 3.5 seconds exits, e.g.
	 * presses at 0 s and 2 s exit while 0 s and 4 s only show the hint again; the first press may
	 * also jump to live.
	 */
	private void checkAndRestart() {
		boolean checkAndRestart = getResources().getBoolean(R.bool.restartOnDoubleBack);
		if (checkAndRestart) {
			long now = System.currentTimeMillis();
			if (now - prevBackTime < 3500) {
				CheckIdleMode.exit(this);
			} else {
				if (getResources().getBoolean(R.bool.backForBackTiLive)) {
					player.backToLive();
				}
				showCenteredToast(R.string.pressBackAgainToExit);
				prevBackTime = now;
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		playerStop();
	}
	/**
	 * While no live channel plays, saves the position in the intent so a resumed recording can
	 * continue from it, then releases the player. Both onPause and onStop call this; the second
	 * call finds player null and does nothing.
	 */
	private void playerStop() {
		synchronized (playerLock) {
			if (player != null) {
				long pos = player.getCurrentPosition();
				// Stopping tells the listener READY again, so the position is stored after it.
				player.stop();
				if (!isPlayingLive()) {
					Log.i("bgtv-on", "Storing position: " + pos);
					getIntent().putExtra(EXTRA_SAVED_POSITION, pos);
				}
				player.release();
				player = null;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupAndStart();
	}

	/**
	 * setupExoPlayer must come before processIntent, which plays through player; setTimer restarts
	 * the periodic jobs that delTimer shut down.
	 */
	private void setupAndStart() {
		lastKeyEvent = System.currentTimeMillis();
		setupProgressEvents();
		setupExoPlayer();
		prevNextVisibility();
		setupMediaEvents();
		setupOptionsButton();
		setupMediaQualityButtons();
		processIntent();
		setTimer();
		scrollViewVisController = new VisibilityController() {
			@Override public boolean isVisible() { return isChannelsMenuVisible(); }
			@Override public void show() { showChannelsMenu(); }
			@Override public void hide() { hideChannelsMenu(); }
			@Override public boolean enabled() { return !seeking; }
		};
		dummyVisController = new DummyVisibilityController();
		swiperDelegate = new SwiperDelegate(PlayerActivity.this, scrollView, scrollViewVisController);
		playPauseAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_up);
		playPauseIndicator = (TextView) findViewById(R.id.playPauseIndicator);
		playPauseAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {
				playPauseIndicator.setVisibility(View.VISIBLE);
			}
			@Override public void onAnimationEnd(Animation animation) {
				playPauseIndicator.setVisibility(View.INVISIBLE);
			}
			@Override public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * A recording extra has the form "bid=77&s=srv&cid=5", as built by startBroadcast, and is
	 * split by position into bid, server and channel id. The extra is removed, so a later resume
	 * takes the else branch and replays the URL that play() last stored in EXTRA_URL. The channel
	 * list fetch opens the menu only for the non-recording case and selects the recording's
	 * channel.
	 */
	private void processIntent() {
		String recording = getIntent().getStringExtra(EXTRA_RECORDING);
		getIntent().removeExtra(EXTRA_RECORDING);
		isRecording = recording != null && recording.length() > 0;
		recordingCid = null;
		if (isRecording) {
			hideChannelsMenu();
			String bid = recording.split("&")[0].split("=")[1];
			String server = recording.split("&")[1].split("=")[1];
			String cid = recording.split("&")[2].split("=")[1];
			recordingCid = Integer.parseInt(cid);
			selectedBroadcasts.put(recordingCid, bid);

			showRecordingTitleToast();
			playing = true;
			String url = BgTvOnUtils.getVodServerUrl(server, cid, bid);
			// Clearing the live channel puts the seek bar, labels and saved position handling into
			// recording mode.
			clearLiveChannel();
			player.play(new ChannelChange(url));
		} else {
			String playing = getIntent().getStringExtra(EXTRA_URL);
			if (playing != null) {
				playLive(player, new ChannelChange(playing));
			}
		}
		fetchChannels(!isRecording, recordingCid);
	}
	@Override
	protected void onPause() {
		super.onPause();
		delTimer();
		playerStop();
	}

	/**
	 * m_playingChannel is set by changeChannelWithPosition and cleared when a recording starts.
	 */
	private boolean isPlayingLive() { return m_playingChannel != null; }
	private void setLiveChannel(Channel newChannel) {
		m_playingChannel = newChannel;
		prevNextVisibility();
	}
	private void clearLiveChannel() {
		m_playingChannel = null;
		prevNextVisibility();
	}

    @SuppressWarnings("Convert2Diamond")
	private SimpleExoPlayer getPlayerSpi() {
		TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
		TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory) {
			@Override
			protected TrackSelection selectVideoTrack(RendererCapabilities rendererCapabilities, TrackGroupArray groups,
													int[][] formatSupport, int maxVideoWidth, int maxVideoHeight, int maxVideoBitrate,
													boolean allowNonSeamlessAdaptiveness, boolean allowMixedMimeAdaptiveness,
													int viewportWidth, int viewportHeight, boolean orientationMayChange,
													TrackSelection.Factory adaptiveVideoTrackSelectionFactory, boolean exceedConstraintsIfNecessary,
													boolean exceedRendererCapabilitiesIfNecessary) throws ExoPlaybackException {
				// The first track group is taken as the video tracks; with one track the quality
				// radio buttons are hidden and the stock selection is used.
				int videoCount = groups.get(0).length;
				final int vis = videoCount == 1? View.INVISIBLE : View.VISIBLE;
				singleTrack = vis == View.INVISIBLE;
				// Low caps the bitrate at 1 bit per second so the base selector keeps the lowest
				// track, Hi lifts the cap, and Auto keeps the given limit.
				maxVideoBitrate = lowQuality != QualityOptions.Auto?
                        lowQuality == QualityOptions.Low? 1 : Integer.MAX_VALUE
                        : maxVideoBitrate;
                // Track selection runs on the player's internal thread, so the radio buttons are
                // updated on the UI thread.
                runOnUiThread(new Runnable() {
					@Override public void run() {
						RadioButton qtyLo = (RadioButton) findViewById(R.id.qty_low);
						RadioButton qtyHi = (RadioButton) findViewById(R.id.qty_high);
						RadioButton qtyAuto = (RadioButton) findViewById(R.id.qty_auto);
						qtyLo .setVisibility(vis);
						qtyHi .setVisibility(vis);
						qtyAuto.setEnabled(!singleTrack);
						if (!singleTrack) {
							if (lowQuality == QualityOptions.Auto) {
								qtyAuto.setChecked(true);
								qtyAuto.setSelected(true);
							} else if (lowQuality == QualityOptions.Low) {
								qtyLo.setChecked(true);
								qtyLo.setSelected(true);
							} else {
								qtyHi.setChecked(true);
								qtyHi.setSelected(true);
							}
						}
					}
				});
                final TrackSelection baseSelection = super.selectVideoTrack(rendererCapabilities, groups, formatSupport, maxVideoWidth, maxVideoHeight, maxVideoBitrate, allowNonSeamlessAdaptiveness, allowMixedMimeAdaptiveness, viewportWidth, viewportHeight, orientationMayChange, adaptiveVideoTrackSelectionFactory, exceedConstraintsIfNecessary, exceedRendererCapabilitiesIfNecessary);
                TrackSelection ret = baseSelection;
				if (!singleTrack) {
					// Wraps the base selection so manual modes fix the track: Low reports the last
					// index in the group, Hi index 0, and Auto defers to the base selection.
					ret = new TrackSelection() {
						final TrackGroup trackGroup = groups.get(0);
						final int videoCount = trackGroup.length;
						@Override public TrackGroup getTrackGroup() { return trackGroup; }
						@Override public int length() { return trackGroup.length; }
						@Override public Format getFormat(int index) { return trackGroup.getFormat(index); }
						@Override public int getIndexInTrackGroup(int index) { return index; }
						@Override public int indexOf(Format format) { return baseSelection.indexOf(format); }
						// Only Auto forwards buffer updates, so the adaptive choice stays frozen
						// while a manual quality is set.
						@Override public void updateSelectedTrack(long bufferedDurationUs) {
							if (lowQuality == QualityOptions.Auto) {
								baseSelection.updateSelectedTrack(bufferedDurationUs);
							}
						}
						@Override public int indexOf(int indexInTrackGroup) { return baseSelection.indexOf(indexInTrackGroup); }
						@Override public Format getSelectedFormat() { return trackGroup.getFormat(getSelectedIndex()); }
						@Override public int getSelectedIndexInTrackGroup() { return getSelectedIndex(); }
						@Override public int getSelectedIndex() {
							return lowQuality == QualityOptions.Auto? baseSelection.getSelectedIndexInTrackGroup()
									: (lowQuality == QualityOptions.Low ? videoCount - 1 :0);
						}
						@Override public int getSelectionReason() {
							return lowQuality == QualityOptions.Auto ? baseSelection.getSelectionReason() : C.SELECTION_REASON_MANUAL;
						}
						@Override public Object getSelectionData() { return baseSelection.getSelectionData(); }
						@Override public int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue) {
							return baseSelection.evaluateQueueSize(playbackPositionUs, queue);
						}
						@Override public boolean blacklist(int index, long blacklistDurationMs) {
							return baseSelection.blacklist(index, blacklistDurationMs);
						}
					};
				}
				return ret;
			}
		};
		// 154112-byte allocation segments; buffers between 30 and 60 seconds, with 12 seconds
		// needed to start and 18 seconds after a rebuffer.
		DefaultAllocator allocator = new DefaultAllocator(true, 154112);
		LoadControl loadControl = new DefaultLoadControl(allocator, 30000, 60000, 12000L, 18000L);
		SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);
		setupPlayerListener(player);
		return player;
	}
	
	private void setupPlayerListener(final SimpleExoPlayer myPlayer) {
		myPlayer.addListener(new ExoPlayer.EventListener() {
				@Override public void onTimelineChanged(Timeline timeline, Object manifest) {}
				@Override public void onTracksChanged(TrackGroupArray tracks, TrackSelectionArray trackSelections) {}
				@Override public void onLoadingChanged(boolean isLoading) {}
				@Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }
				// Shows an error toast and removes the splash so the screen is usable again.
				@Override public void onPlayerError(ExoPlaybackException error) {
					showCenteredToast(R.string.errorLoadingBroadcast);
					hideSplash();
					retryIfNeeded();
				}
				@Override
				public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
					// When a recording ends, shows the title with the ended text, reopens that
					// channel's recordings list unless a list or the menu is already shown, and
					// clears the flags so a second ENDED does nothing.
					if (playbackState == ExoPlayer.STATE_ENDED && isRecording && recordingCid != null) {
						if (getIntent().hasExtra(EXTRA_RECORDING_TITLE)) {
							String title = getIntent().getStringExtra(EXTRA_RECORDING_TITLE);
							String loading = getResources().getString(R.string.ended);
							showCenteredToast(loading + "\n" + title);
						}
						if (!isBroadcastListVisible()) {
							showRecordings(recordingCid);
						}
						isRecording = false;
						recordingCid = null;
					} else if (playbackState == ExoPlayer.STATE_READY) {
						View mediaToggle = findViewById(R.id.mediaToggle);
						if (mediaToggle instanceof Button) {
							if (myPlayer.getPlayWhenReady()) {
								((Button) mediaToggle).setText(R.string.fa_pause);
							} else {
								((Button) mediaToggle).setText(R.string.fa_play);
							}
						}
						hideSplash();
						hideChannelsMenu();
						player.show();
						// A stored position applies to recordings only; the extra is removed after
						// use so later READY events do not seek again, and a value of 0 or -1
						// leaves it in place.
						if (getIntent().hasExtra(EXTRA_SAVED_POSITION) && !isPlayingLive()) {
							long position = getIntent().getLongExtra(EXTRA_SAVED_POSITION, -1);
							if (position > 0) {
								getIntent().removeExtra(EXTRA_SAVED_POSITION);
								player.seekTo(position);
							}
						}
						// The position carried by the ChannelChange, e.g. from a quality switch,
						// is applied once and then cleared by desiredPositionSet.
						if (player.getDesiredPosition() != null) {
							long position = player.getDesiredPosition();
							if (position > 0) {
								player.seekTo(position);
								player.desiredPositionSet();
							}
						}
					}
				}
				@Override public void onPositionDiscontinuity() {
					Log.i("bgtv-on", "Position: " + myPlayer.getCurrentPosition());
				}
			});
	}

	private void retryIfNeeded() {
	}

	private void retryIfNeeded0() {
		final String thenUrl = player.getCurrentUrl();
		showCenteredToast(getResources().getString(R.string.willTryAgainIn, RELOAD_RETRY_SECS));
		timer.schedule(new TimerTask() {
			@Override public void run() {
				int currentState = player.getState();
				if (currentState == ExoPlayer.STATE_BUFFERING || currentState == ExoPlayer.STATE_READY) {
					return;
				}
				final String nowUrl = player.getCurrentUrl();
				if (thenUrl.equals(nowUrl)) {
					player.play(new ChannelChange(thenUrl, Long.valueOf(player.getCurrentPosition())));
				}
			}
		}, RELOAD_RETRY_SECS, TimeUnit.SECONDS);
	}

	/**
	 * With an unbounded queue the download pool stays at its two core threads; further downloads
	 * wait in the queue.
	 */
	private void basicSetup() {
		sofia.setTimeZone(sofiaTimezone);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_player);
		downloadExecutor = new ThreadPoolExecutor(2, 7, 1, TimeUnit.DAYS, new LinkedBlockingQueue<Runnable>());
	}

	private void readConstants() {
		SECS_TO_HIDE_CHANNELS = getResources().getInteger(R.integer.secsToHideChannels);
		CHANNELS_UPDATE_INTERVAL = getResources().getInteger(R.integer.refreshInterval);
	}

	private void prevNextVisibility() {
	}
	private void prevNextVisibility_Real() {
		int i = isPlayingLive() ? View.VISIBLE : View.INVISIBLE;
		View mediaNext = findViewById(R.id.mediaNext);
		mediaNext.setVisibility(i);
		View mediaPrev = findViewById(R.id.mediaPrev);
		mediaPrev.setVisibility(i);
	}
	/**
	 * Views that are not TextViews are skipped; buttons and radio buttons are TextViews and get
	 * the icon font.
	 */
	private void changeFont(int ... id) {
		for (int viewID : id) {
			View view = findViewById(viewID);
			if (view instanceof TextView) {
				((TextView) view).setTypeface(fontAwesome);
			}
		}
	}

	/**
	 * Fast-forward and rewind have both a touch listener, for hold-to-repeat seeks posted to the
	 * UI thread with the delegate's step, and a click listener that moves 15 seconds.
	 */
	private void setupMediaEvents() {
		changeFont(
				R.id.mediaToggle, R.id.mediaNext, R.id.mediaPrev,
				R.id.mff        , R.id.mrew     , R.id.options,
				R.id.qty_auto, R.id.playPauseIndicator
				);
		View mediaPrev = findViewById(R.id.mediaPrev);
		mediaPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rewindToBroadcastStart();
			}
		});
		View mediaNext = findViewById(R.id.mediaNext);
		mediaNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				player.backToLive();
			}
		});
		View mediaToggle = findViewById(R.id.mediaToggle);
		mediaToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				player.togglePause();
			}
		});
		View mediaFf = findViewById(R.id.mff);
		mediaFf.setOnTouchListener(new SeekerTouchListener(new SeekerDelegate() {
			@Override public void seek(final int step) {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						player.seekAheadBy(step);
					}
				});
			}
		}));
		mediaFf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				player.seekAheadBy(15);
			}
		});
		View mediaRew = findViewById(R.id.mrew);
		mediaRew.setOnTouchListener(new SeekerTouchListener(new SeekerDelegate() {
			@Override public void seek(final int step) {
				runOnUiThread(new Runnable() {
					@Override public void run() {
						player.seekBackBy(step);
					}
				});
			}
		}));
		mediaRew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				player.seekBackBy(15);
			}
		});
	}

	/**
	 * Only user drags seek; the once-a-second updates from updateSeekbarPosition only move the
	 * label.
	 */
	private void setupProgressEvents() {
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (seekPos == null) {
				  seekPos = (TextView) findViewById(R.id.seekPosition);
				}
				if (fromUser) {
					final int max = seekBar.getMax();
					long dur = player.getDuration();
					long current;
					// Live: the right end of the bar is the default position. With a one-hour
					// window (3,600,000 ms), default position 3,590,000 and the thumb at 75%, the
					// target is 3,590,000 - 900,000 = 2,690,000.
					if (isPlayingLive()) {
						long def = player.getDefaultPosition();
						current = def - (long) (dur * ( 1 - progress / (float) max	));
					} else {
						// Recording: position is the fraction of the duration, e.g. half of
						// 5,400,000 ms seeks to 2,700,000.
						current = (long) (dur * (progress / (float) max));
					}
					player.seekTo(current);
				}
				adjustThumbLabel(seekBar, seekPos);
			}
			// Looked up on the first change and then kept.
			private TextView seekPos;
			@Override public void onStartTrackingTouch(SeekBar seekBar) { seeking = true; }
			@Override public void onStopTrackingTouch(SeekBar seekBar) { seeking = false; }});
	}

	/**
	 * Recordings show elapsed time; live streams show the wall-clock time of the position, now
	 * minus window length plus position. With a 21:00:00 now, a two-hour window and position 1.5 h
	 * the label reads 20:30:00. The label is centred over the thumb and kept inside the bar: width
	 * 1000, padding 20 each side, x 0, progress 50% and label width 100 give 0.5 * 960 + 20 - 50 =
	 * 450.
	 */
	private void adjustThumbLabel(SeekBar seekBar, TextView seekPos) {
		long current;
		String textVal;
		if (!isPlayingLive()) {
			current = player.getCurrentPosition();
			textVal = utc.format(current);
		} else {
			long now = System.currentTimeMillis() + correction;
			long dur = player.getDuration();
			long broadcastStart = now - dur;
			current = broadcastStart + player.getCurrentPosition();
			textVal = sofia.format(new Date(current));
		}
		int pos = seekBar.getProgress();
		seekPos.setText(textVal);
		float posToMove = ((float) pos / seekBar.getMax()) * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight())
				+ seekBar.getX() + seekBar.getPaddingLeft() - seekPos.getWidth() / 2;
		if (posToMove < seekBar.getX()) {
			posToMove = seekBar.getX();
		} else if (seekPos.getWidth() + posToMove > seekBar.getX() + seekBar.getWidth()) {
			posToMove = seekBar.getX() + seekBar.getWidth() - seekPos.getWidth();
		}
		seekPos.setX(posToMove);
	}

	/**
	 * Reads channel ids from the "recorded" array of the response, marks each known channel, then
	 * sets the label visibility of every channel from its mark; marks are only ever set here,
	 * never cleared.
	 */
	private void doProcess(JSONObject response, GetterSetter op, int viewId) {
		Set<Integer> intSet = getIntArray(response, "recorded");
		for (Integer cid : intSet) {
			Channel c = channels.get(cid);
			if (c != null) {
				op.set(c);
			}
		}
		for (Channel c : channels.values()) {
			TextView text = (TextView) c.getView().findViewById(viewId);
			text.setVisibility(op.get(c)? View.VISIBLE : View.INVISIBLE);
		}
	}
	/**
	 * Requests the programme list and marks channels that have one; on failure it schedules itself
	 * again on the timer every 15 seconds.
	 */
	private void fetchProgrammeForChannels() {
		HttpUtils.get("programme_json", new RequestParams(), new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i("bgtv-on", "Processing programme…");
				GetterSetter op = new GetterSetter() {
					@Override public void set(Channel c) { c.setHasProgram(); }
					@Override public boolean get(Channel c) { return	  c.hasProgram(); }
				};
				doProcess(response, op, R.id.programmeLabel);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
				NoopHttpResponseHandler.fail(PlayerActivity.this, statusCode, headers, responseString, error);
				timer.schedule(new Runnable() {
					@Override public void run() {
						fetchProgrammeForChannels();
					}
				}, 15, TimeUnit.SECONDS);
			}
		});
	}
	/**
	 * A missing or malformed array is logged and yields what was read so far, possibly an empty
	 * set; duplicate ids collapse.
	 */
	private Set<Integer> getIntArray(JSONObject response, String name) {
		Set<Integer> ret = new HashSet<>();
		try {
			JSONArray recordedCids = response.getJSONArray(name);
			int count = recordedCids.length();
			for (int i = 0; i < count; i++) {
				int cid = recordedCids.getInt(i);
				ret.add(cid);
			}
		} catch (JSONException e) {
			Log.e("bgtv-on", e.getMessage());
		}
		return ret;
	}

	/**
	 * A touch that ends within a tenth of the screen width of where it began counts as a tap and
	 * toggles the controls, unless the channel menu is open. On a 1920 px wide screen the limit is
	 * 192 px.
	 */
	private SimpleExoPlayerView setupSimpleExoPlayerView() {
		final SimpleExoPlayerView view = (SimpleExoPlayerView) findViewById(R.id.explayerView);
		controlsView = (ViewGroup) view.findViewById(R.id.controls);
		doToggleControlsView(view, controlsView, ShowOptions.Hide);
		view.setOnTouchListener(new View.OnTouchListener() {
			private float startX;
			private float startY;
			private final int HORIZONTAL_SIZE;
			{
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				HORIZONTAL_SIZE = size.x;
			}
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				boolean handled = false;
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					startX = motionEvent.getX();
					startY = motionEvent.getY();
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					float endX = motionEvent.getX();
					float endY = motionEvent.getY();
					float dist = (float) Math
							.sqrt((startX - endX) * (startX - endX) + (startY - endY) * (startY - endY));
					if (dist < HORIZONTAL_SIZE / 10 && !isChannelsMenuVisible()) {
						boolean shouldHide = controlsView.getVisibility() == View.VISIBLE;
						doToggleControlsView(view, controlsView, shouldHide ? ShowOptions.Hide : ShowOptions.ShowAll);
						handled = true;
					}
				}
				return handled;
			}
		});
		return view;
	}

	/**
	 * Shows or hides both the player's own controller and the custom controls group.
	 */
	private void doToggleControlsView(SimpleExoPlayerView view, ViewGroup controlsView, ShowOptions show) {
		switch (show) {
			case ShowSeekBar:
				view.showController();
				controlsView.setVisibility(View.VISIBLE);
				break;
			case ShowAll:
				view.showController();
				controlsView.setVisibility(View.VISIBLE);
				break;
			case Hide:
				view.hideController();
				controlsView.setVisibility(View.INVISIBLE);
				break;
		}
	}

	@SuppressWarnings("unused")
	private void recurseVisible(ViewGroup group) {
	}

	/**
	 * Any scroll of the channel menu restarts its auto-hide countdown; a fresh SimpleExoPlayer is
	 * built on each resume.
	 */
	private void setupExoPlayer() {
		final SimpleExoPlayerView view = setupSimpleExoPlayerView();
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override public void onScrollChanged() { channelsVisibleFor = 0; }
		});
		final SimpleExoPlayer playerSpi = getPlayerSpi();
		view.setPlayer(playerSpi);
		setupPlayer(view, playerSpi);
	}

	/**
	 * Releases an earlier wrapper, then builds a Player that holds the given playerSpi and view;
	 * the wrapper also keeps the latest ChannelChange for URL and position queries.
	 */
	private void setupPlayer(final SimpleExoPlayerView view, final SimpleExoPlayer playerSpi) {
		synchronized(playerLock) {
			if (player != null) {
				playerStop();
			}
		}
		final Activity activity = this;
		player = new Player() {
			private ChannelChange cc;
			private boolean muted;
			private float volumeBeforeMute = -1;
			@Override
			public String getCurrentUrl() {
				return cc.url;
			}

			@SuppressWarnings("deprecation")
			@Override
			public void play(ChannelChange cc) {
				
				// A new data source and HLS source are built for every play call, each reporting
				// to bandwidthMeter; the HLS source retries a failed load up to three times and
				// posts its events through handler.
				DefaultDataSourceFactory dataSourceFactoryBase = new DefaultDataSourceFactory(activity,
                        Util.getUserAgent(activity, "bgtv-on"), bandwidthMeter
				);

				HlsDataSourceFactory dataSourceFactory = new DefaultHlsDataSourceFactory(dataSourceFactoryBase);

				MediaSource videoSource = new HlsMediaSource(Uri.parse(cc.url), dataSourceFactory, 3, handler, new AdaptiveMediaSourceEventListener() {
					// Shows the selection reason and bitrate of the loading chunk in
					// R.id.trackSelection, e.g. "Track: ADAPTIVE@1500 Kbps".
					private void updateView(int trackSelectionReason, Format trackFormat) {
						if (trackFormat != null) {
							final String reason;
							switch (trackSelectionReason) {
								case C.SELECTION_REASON_ADAPTIVE: reason = "ADAPTIVE"; break;
								case C.SELECTION_REASON_INITIAL: reason = "INITIAL"; break;
								case C.SELECTION_REASON_MANUAL: reason = "MANUAL"; break;
								case C.SELECTION_REASON_TRICK_PLAY: reason = "TRICK PLAY"; break;
								case C.SELECTION_REASON_UNKNOWN: reason = "UNKNOWN"; break;
								case C.SELECTION_REASON_CUSTOM_BASE: reason = "CUSTOM BASE"; break;
								default: reason = "N/A";
							}
							final TextView trackSelectionView = (TextView) findViewById(R.id.trackSelection);
							runOnUiThread(new Runnable() {
								@Override public void run() {
									trackSelectionView.setText("Track: " + reason + "@" + (trackFormat == null ? "N/A" : (trackFormat.bitrate / 1000)) + " Kbps");
								}
							});
						}
					}
					@Override
					public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
						updateView(trackSelectionReason, trackFormat);
					}
					@Override
					public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
						updateView(trackSelectionReason, trackFormat);
					}
					@Override
					public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
						Log.i("bgtv-on", "onLoadCanceled:" + dataSpec);
					}
					@Override
					public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
						Log.i("bgtv-on", "onLoadError:" + dataSpec + " Cancelled: " + wasCanceled);
						Log.i("bgtv-on", error.toString());
						showCenteredToast(R.string.errorLoadingBroadcast);
						retryIfNeeded();
					}
					@Override
					public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
						Log.i("bgtv-on", "onUpstreamDiscarded:" + trackType);
					}
					@Override
					public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
						Log.i("bgtv-on", "onDownstreamFormatChanged:" + trackType);
					}
				});
				// Stored so processIntent can replay the same URL after a pause and resume.
				getIntent().putExtra(EXTRA_URL, cc.url);
				playerSpi.setPlayWhenReady(true);  // Set playWhenReady so that playback will start when ready.
				playerSpi.prepare(videoSource);
				this.cc = cc;
				Log.i("bgtv-on", getResources().getString(R.string.debugStartLabel) + "[" + cc.url + "]");
			}

			// Muting remembers the current volume; unmuting restores it only when the remembered
			// volume was above 0.
			@Override public void toggleMute() {
				if (muted) {
					unmute();
				} else {
					mute();
				}
				muted = !muted;
			}

			@Override
            public void seekBackBy(int step) {
				long pos = playerSpi.getCurrentPosition();
				pos -= step * 1000L;
				if (pos > 0) {
					seekTo(pos);
				}
			}
			
			@Override
			public void seekBack() {
				seekBackBy(15);
			}

			@Override
            public void seekAheadBy(int step) {
				long duration = playerSpi.getDuration();
				long pos = playerSpi.getCurrentPosition();
				pos += step * 1000L;
				if (pos < duration) {
					seekTo(pos);
				}
			}
			
			@Override
			public void seekAhead() {
				seekAheadBy(15);
			}

			@Override
			public void backToLive() {
				// Jumps to the window's default position, the same value getDefaultPosition
				// reports.
				playerSpi.seekToDefaultPosition();
			}
			
			@Override
			public void showControls() {
				doToggleControlsView(view, controlsView, ShowOptions.ShowAll);
			}
			@Override
			public void togglePause() {
				animatePlayPause(playerSpi.getPlayWhenReady());
				playerSpi.setPlayWhenReady(!playerSpi.getPlayWhenReady());
			}

			@Override
			public void show() { view.setVisibility(View.VISIBLE); }

			@Override
			public void release() {
				playerSpi.release();
			}

			@Override
			public void stop() {
				// Only pauses; release() is what frees the player.
				playerSpi.setPlayWhenReady(false);
			}

			@Override
			public long getCurrentPosition() { return playerSpi.getCurrentPosition(); }

			@SuppressWarnings("ConstantConditions")
			@Override public long getDefaultPosition() {
				long position;
				try {
					int winIndex = playerSpi.getCurrentWindowIndex();
					Timeline.Window win = new Timeline.Window();
					playerSpi.getCurrentTimeline().getWindow(winIndex, win);
					position = win.defaultPositionUs / 1000L;
				}
				catch (Exception e) {
					Log.e("bgtv-on", e.getClass() + " " + e.getMessage(), e);
					position = 0;
				}
				return position;
			}

			@Override public long getDuration() { return playerSpi.getDuration(); }

			// Shows the seek bar and refreshes its labels right after seeking, without waiting for
			// the next tick.
			@Override public void seekTo(long position) {
				player.showSeekBar();
				playerSpi.seekTo(position);
				updateSeekbarPosition();
			}

			@Override public int getState() {
			   return playerSpi.getPlaybackState();
			}

			@Override public void showSeekBar() {
				doToggleControlsView(view, controlsView, ShowOptions.ShowSeekBar);
			}

			@Override public Long getDesiredPosition() {
				return cc.position;
			}

			@Override public void desiredPositionSet() {
				cc.position = null;
			}

			@Override public void hide() {
				view.setVisibility(View.INVISIBLE);
			}

			private void mute() {
				volumeBeforeMute = playerSpi.getVolume();
				playerSpi.setVolume(0);
			}
			private void unmute() {
				if (volumeBeforeMute > 0) {
					playerSpi.setVolume(volumeBeforeMute);
				}
			}
		};
	}

	/**
	 * Picks the icon, plays the scale animation, whose listener shows then hides the indicator,
	 * and reveals the controls.
	 */
	private void animatePlayPause(boolean isPlaying) {
		if (isPlaying) {
			playPauseIndicator.setText(R.string.fa_pause_circle);
		} else {
			playPauseIndicator.setText(R.string.fa_play_circle);
		}
		playPauseIndicator.startAnimation(playPauseAnimation);
		player.showControls();
	}

	private void fetchChannels(final boolean showAfterFetch, final Integer select) {
		HttpUtils.get("teko/onairclap", new RequestParams(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				channelsFetched(showAfterFetch, select, response);
			}
		});
	}

	/**
	 * A bad entry is logged and skipped without stopping the others. After the list, the menu may
	 * open, the given channel is highlighted, programme flags are fetched and the help screens may
	 * be shown.
	 */
	private void channelsFetched(boolean showAfterFetch, Integer selectCid, JSONArray response) {
		for (int i = 0; i < response.length(); i++) {
			try {
				JSONObject o = (JSONObject) response.get(i);
				addChannel(o);
			} catch (Exception e) {
				Log.e("bgtv-on", "Error creating channel: " + e.getMessage());
			}
		}
		channelsMenu.invalidate();
		hideSplash();
		if (showAfterFetch) {
			showChannelsMenu();
		}
		if (selectCid != null) {
			selectChannelByCid(selectCid.intValue());
		}
		fetchProgrammeForChannels();
		// The showHelp extra is one-shot: it is removed before the help is shown.
		if (getIntent().getBooleanExtra("showHelp", false)) {
			getIntent().removeExtra("showHelp");
			showHelp();
			showQtyHelp();
		} else if (RadioOptions.Yes == BgTvOnUtils.getProperty(this, "showQtyHelp", RadioOptions.class, RadioOptions.Yes)) {
			showQtyHelp();
		}
	}
	private LayoutInflater getLayoutInglater() {
		return (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	/**
	 * The view, name, click handlers and recordings flag are set only the first time a channel id
	 * appears; later refreshes only reload images and update the texts and progress.
	 */
	private void addChannel(JSONObject o) throws JSONException, IOException {
		boolean hasRecordings = o.getInt("rec") == 1;
		Integer cid = Integer.parseInt(o.getString("cid"));
		boolean isFree = o.getInt("is_free") == 1;
		Channel channel = getChannelByCid(cid);
		if (channel.getView() == null) {
			View channelView = getLayoutInglater().inflate(R.layout.channel_menu_item, null);
			channel.setView(channelView);
			addActionHandlers(isFree, channelView, cid);
			channel.setName(o.getString("chName"));
			channelsMenu.addView(channelView);
			TextView channelName = (TextView) channelView.findViewById(R.id.channelName);
			channelName.setText(channel.getName());
			if (hasRecordings) {
				channel.setHasRecordings();
			}
            TextView text = (TextView) channel.getView().findViewById(R.id.recordingsLabel);
            text.setVisibility(channel.hasRecordings() ? View.VISIBLE : View.INVISIBLE);
		}
		downloadImages(channel, o);
		adjustTextsAndProgress(channel, o);
	}

	/**
	 * Converts the "start" field, "HH:mm", to milliseconds since midnight, e.g. "20:30" gives (20
	 * * 60 + 30) * 60 * 1000 = 73,800,000; a blank or unparsable value gives 0.
	 */
	private void adjustTextsAndProgress(Channel channel, JSONObject o) throws JSONException {
		View channelView = channel.getView();
		TextView currentProgramView = (TextView) channelView.findViewById(R.id.currentProgram);
		final boolean diractionAvailable = o.getString("diration") != null && Integer.parseInt(o.getString("diration")) > 0;
		String timeStr = o.getString("start");
		if (!StringUtils.isBlank(timeStr)) {
			String[] split = timeStr.split(":");
			if (split.length != 2) {
				channel.broadcastStartTime = 0;
			}
			int hrs, min;
			try {
				hrs = Integer.parseInt(split[0]);
				min = Integer.parseInt(split[1]);
				channel.broadcastStartTime = (hrs * 60 + min) * 60 * 1000;
			} catch (Exception e) {
				channel.broadcastStartTime = 0;
			}
			channel.setCurrentBroadcastTime(timeStr);
		} else {
			channel.broadcastStartTime = 0;
			channel.setCurrentBroadcastTime("");
		}
		String name = o.getString("name");
		if (!StringUtils.isEmpty(name)) {
			channel.setCurrentBroadcast(name);
		} else {
			channel.setCurrentBroadcast("");
		}
		// Builds "start name (N ...)" with the minutes part only when the duration is above 0;
		// empty() drops literal "null" values.
		String currentProgram = 
					empty(o.getString("start")," ", 
						  o.getString("name"), 
						  diractionAvailable ? (" (" + o.getString("diration") + " мин)") : ""
						  ); 
		Log.i("bgtv-on", "Current program for [" + channel.getName() + "]: [" + currentProgram + "]");
		currentProgramView.setText(currentProgram);
		TextView nextProgramView = (TextView) channelView.findViewById(R.id.nextProgram);
		nextProgramView.setText(
				empty(o.getString("start_next")," ",
					  o.getString("next_name"))
				);
		ProgressBar progress = (ProgressBar) channelView.findViewById(R.id.progress);
		progress.setIndeterminate(false);
		progress.setMax(100);
		// The percent arrives as a string and is truncated, e.g. "42.7" sets 42 of 100.
		progress.setProgress((int) Float.parseFloat(o.getString("percent")));
		Log.i("bgtv-on", "Set up channel: «" + channel.getName() + "»");
	}

	/**
	 * The background is downloaded again on every refresh; the logo is downloaded until a bitmap
	 * has been stored on the channel, after which the splash screen can use it.
	 */
	private void downloadImages(Channel channel, JSONObject o) throws JSONException {
		View channelView = channel.getView();
		ImageView copy = (ImageView) channelView.findViewById(R.id.screenShotCopy);
		ImageView channelBackground = (ImageView) channelView.findViewById(R.id.screenShot);
		new DownloadImageTask(channel, null, channelBackground, copy).executeOnExecutor(downloadExecutor, o.getString("background"));
		if (channel.getLogo() == null) {
			final ImageView channelLogo = (ImageView) channelView.findViewById(R.id.channelLogo);
			new DownloadImageTask(channel, new ChannelOp() {
				@Override
				public void op(Channel c) {
					// setImageBitmap on the logo view makes its drawable a BitmapDrawable, so the
					// bitmap can be read back here.
					Bitmap bitmap = ((BitmapDrawable) channelLogo.getDrawable()).getBitmap();
					c.setLogo(bitmap);
				}
			}, channelLogo).executeOnExecutor(downloadExecutor, o.getString("logo"));
		}
	}

	/**
	 * Wires the recordings and programme buttons and a tap on the whole item, which switches to
	 * the channel.
	 */
	private void addActionHandlers(boolean isFree, View channelView, final int cid) {
		if (isFree) {
			channelView.findViewById(R.id.isFree).setVisibility(View.VISIBLE);
		}
		View recordingsView = channelView.findViewById(R.id.recordings);
		recordingsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showRecordings(cid);
			}
		});
		View programme = channelView.findViewById(R.id.programme);
		programme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showProgramme(cid);
			}
		});
		channelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeChannel(cid);
			}
		});
	}

	/**
	 * Creates and registers a channel on first use, keeping channels and channelsList in step.
	 */
	private Channel getChannelByCid(int cid) {
		Channel channel = channels.get(cid);
		if (channel == null) {
			channel = new Channel(cid);
			channels.put(cid, channel);
			channelsList.add(channel);
		}
		return channel;
	}

	/**
	 * When canDo is false only the given message is shown.
	 */
	private void showList(final Integer cid, final String url,
            final int messageId,
            final boolean canDo, boolean clickable) {
			if (!canDo) {
				showCenteredToast(messageId);
			} else {
				startListActivity(url, cid, clickable);
			}
	}

	/**
	 * Expects the id to be in channels; the recordings list is clickable, so an entry can start
	 * playback.
	 */
	private void showRecordings(final Integer cid) {
		Log.i("bgtv-on", "Showing recordings for cid: " + cid);
		showList(cid, "recbcast_json", R.string.noRecordings, channels.get(cid).hasRecordings(), true);
	}
	private void showProgramme(final Integer cid) {
		Log.i("bgtv-on", "Showing program for cid: " + cid);
		showList(cid, "programme_json", R.string.noProgramme, channels.get(cid).hasProgram(), false);
	}

	/**
	 * With the menu open it is swiped away first and the list is slid in afterwards; otherwise the
	 * list slides in at once. Only clickable lists get an executor, so programme entries cannot
	 * start playback.
	 */
	private void startListActivity(final String url, final Integer cid, boolean changeActivity) {
		BroadcastExecutor executor = null;
		if (isChannelsMenuVisible()) {
			swiperDelegate.act(true, new Runnable() {
				@Override public void run() {
					swiperDelegate.setProperties(recordings, recordingsListVisibilityController);
					swiperDelegate.act(true, null);
				}
			});
		} else {
			swiperDelegate.setProperties(recordings, recordingsListVisibilityController);
			swiperDelegate.act(true, null);
		}
		if (changeActivity) {
			executor = new BroadcastExecutor() {
				@Override public void startBroadcast(final Broadcast rowItem, final String cid) {
					// Produces the "bid=...&s=...&cid=..." string that processIntent splits by
					// position.
					String qString = "bid=" + rowItem.bid + "&s=" + rowItem.server + "&cid=" + cid;
					Intent startPlayer = getIntent();
					startPlayer.putExtra(EXTRA_RECORDING, qString);
					startPlayer.putExtra(EXTRA_RECORDING_TITLE, rowItem.name);
					swiperDelegate.setProperties(recordings, dummyVisController);
					swiperDelegate.act(true, new Runnable() {
						@Override public void run() {
							recordingsListVisibilityController.hideAndDontShowCahnnels();
							showSplash(Integer.parseInt(cid));
							processIntent();
						}
					});
				}
			};
		}
		currentList = new ListRecordings(this, recordings, cid + "", url, executor, selectedBroadcasts.get(cid));
	}

	/**
	 * Joins the arguments, skipping null and the literal "null", then collapses whitespace runs
	 * and trims. ("20:30", " ", "News", "") gives "20:30 News"; ("null", " ", "null") gives "".
	 */
	private String empty(String ... args) {
		StringBuilder ret = new StringBuilder();
		for (String arg : args) {
			if (arg != null && !"null".equals(arg)) {
				ret.append(arg);
			}
		}
		return ret.toString().replaceAll("\\s{2,}", " ").trim();
	}

	/**
	 * Target = live default position minus the time since the broadcast began, then a toast shows
	 * the broadcast's start time and name.
	 */
	private void rewindToBroadcastStart() {
		long beginning = player.getDefaultPosition();
		if (beginning == 0) {
			showCenteredToast(R.string.unableToRewindToStart);
		} else {
			long offset = offsetToBeginning();
			Log.i("bgtv-on", "Seeing back " + offset + "ms.");
			player.seekTo(beginning - offset);
			String toShow = getLiveChannel().getCurrentBroadcastTime() + " " + getLiveChannel().getCurrentBroadcast();
			showCenteredToast(toShow);
		}
	}

	/**
	 * Time elapsed since the live channel's broadcast start, in Sofia time with the NTP
	 * correction. At 00:20:00 with a 23:50 start, 85,800,000 > 1,200,000, so the offset is
	 * 1,200,000 + 600,000 = 1,800,000 ms. At 21:10:00 with a 20:30 start, the offset is now minus
	 * midnight plus 73,800,000, i.e. 2,400,000 ms.
	 */
	private long offsetToBeginning() {
		long offset;
		Calendar cal = Calendar.getInstance(sofiaTimezone);
		cal.setTime(new Date(System.currentTimeMillis() + correction));
		int hrs = cal.get(Calendar.HOUR_OF_DAY);
		int mints = cal.get(Calendar.MINUTE);
		int secs = cal.get(Calendar.SECOND);
		long nowInMsOfTheDay = ((hrs * 60 + mints) * 60 + secs) * 1000;
		Log.e("bgtv-on", "Broadcast start: " + new Date(getLiveChannel().broadcastStartTime));
		Log.e("bgtv-on", "Now is         : " + new Date(nowInMsOfTheDay));
		if (getLiveChannel().broadcastStartTime > nowInMsOfTheDay) {
			// Broadcast already started yesterday!
			offset = nowInMsOfTheDay + (86400000L - getLiveChannel().broadcastStartTime);
			Log.i("bgtv-on", "Offset: " + (offset / 1000) + " seconds.");
		} else {
			// Broadcast started today!
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			offset = (System.currentTimeMillis() + correction) - (cal.getTimeInMillis() + getLiveChannel().broadcastStartTime);
		}
		return offset;
	}

	private void showRecordingsForSelectedChannel() {
		if (selectedChan != null) {
			showRecordings(selectedChan.cid);
		}
	}

	private void showProgrammeForSelectedChannel() {
		if (selectedChan != null) {
			showProgramme(selectedChan.cid);
		}
	}

	/**
	 * Moves the highlight with wrap-around: down from the last goes to the first, up from the
	 * first to the last; with nothing highlighted the first channel is chosen.
	 */
	private void selectChannelInc(int delta) {
		if (selectedChan == null) {
			selectChannel(0);
		} else {
			int newSelection = channelsList.indexOf(selectedChan) + delta;
			int channelsCount = channelsList.size();
			if (newSelection >= channelsCount) {
				newSelection %= channelsCount;
			} else if (newSelection < 0) {
				newSelection = channelsCount - 1;
			}
			selectChannel(newSelection);
		}
	}

	/**
	 * Plays the next or previous channel with wrap-around, e.g. with 10 channels index 0 and -1
	 * give 9, and 9 and +1 give 0; with nothing highlighted the first channel plays.
	 */
	private void changeChannelInc(int delta) {
		if (selectedChan != null) {
			int channelsCount = channels.size();
			int currentIndex = channelsList.indexOf(selectedChan);
			int sel = currentIndex + delta;
			if (sel < 0) {
				sel = channelsCount + sel;
			} else {
				sel = sel % channelsCount;
			}
			Channel next2view = channelsList.get(sel);
			changeChannel(next2view.cid);
		} else {
			changeChannel(channels.values().iterator().next().cid);
		}
	}

	/**
	 * Plays the channel from its default position.
	 */
	private synchronized void changeChannel(final int cid) {
		changeChannelWithPosition(cid, null);
	}
	/**
	 * Hides the menu and video, pauses, shows the logo splash, marks the channel live and
	 * highlights it before asking for the URL. Success plays it from position, failure removes the
	 * splash.
	 */
	private synchronized void changeChannelWithPosition(final int cid, final Long position) {
		hideChannelsMenu();
		player.hide();
		player.stop();
		showSplash(cid);
		final Channel playingChan = channels.get(cid);
		setLiveChannel(playingChan);
		selectChannel(channelsList.indexOf(playingChan));
		actOnChannel(cid, new StringArgMethod() {
			@Override public void act(String url) {
				Log.i("bgtv-on", "Playing live @ [" + url + "]");
				playLive(player, new ChannelChange(url, position));
			}
		}, hideSplash);
	}
	
	/**
	 * Strips HTML from the UTF-8 body and trims it; a null body gives null.
	 */
	private String getBody(byte[] responseBody) {
		String text = null;
		if (responseBody != null) {
			try {
				text = Html.fromHtml(new String(responseBody, "UTF-8")).toString();
				text = text.trim();
			} catch (UnsupportedEncodingException e) {
				Log.e("bgtv-on", "Unable to change channel: " + e.getMessage());
			}
		}
		return text;
	}
	/**
	 * playing is set before the request returns. The body is a JSON array of stream URLs. With one
	 * entry the stream is treated as single-bitrate. Otherwise Hi takes the last URL and every
	 * other setting the first, and a toast names the chosen quality. If parsing fails the URL
	 * stays null and the failure action runs instead.
	 */
	private void actOnChannel(final int cid, @Nullable final StringArgMethod success, @Nullable final StringArgMethod failure) {
		Map<String, String> param = new HashMap<>();
		param.put("cid", "" + cid);
		param.put("app", "");
		playing = true;
		HttpUtils.get("teko/getchaclap_mbr", new RequestParams(param), new ResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String body = getBody(responseBody);
				String channel = determineChannel(body);
				callIt(channel != null ? success : failure, channel);
			}

			private String determineChannel(String body) {
				String ret = null;
				String errMsg = null;
				try {
					JSONArray channels = new JSONArray(body);
					int len = channels.length();
					singleTrackMbr = len == 1;
					if (singleTrackMbr) {
						ret = channels.getString(0);
						errMsg = null;
					} else {
						QualityOptions mbrQty = BgTvOnUtils.getQualitySettings(PlayerActivity.this);
						//noinspection UnusedAssignment
						int qtyArgId = R.string.qty_low;
						if (mbrQty == QualityOptions.Hi) {
							ret = channels.getString(len - 1);
							qtyArgId = R.string.qty_hi;
						} else {
							ret = channels.getString(0);
							qtyArgId = R.string.qty_low;
						}
						String msg = getResources().getString(R.string.mrbQty);
						errMsg = String.format(msg, getResources().getString(qtyArgId)); 
					}
				} catch (Exception e) {
						Log.e("bgtv-on", "Error: " + e.getMessage());
				}
				if (errMsg != null) {
					showCenteredToast(errMsg);
				}
				return ret;
			}
			
			// The success action runs only with a URL, while the failure action runs even with a
			// null one, receiving the error body when called from onFailure.
			private void callIt(StringArgMethod actor, String channelUrl) {
				if (actor != null && (channelUrl != null || actor == failure)) {
					try {
						actor.act(channelUrl);
					} catch (Exception e) {
						Log.e("bgtv-on", "Error: " + e.getMessage());
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				String body = getBody(responseBody);
				// A 403 shows the server's own text.
				if (statusCode == HttpStatus.SC_FORBIDDEN) {
					showCenteredToast(body == null? getResources().getString(R.string.error) : body);
				} else {
                    super.onFailure(statusCode, headers, responseBody, error);
				}
				callIt(failure, body);
			}
		});
	}

	/**
	 * Without a stored logo the splash stays as it was.
	 */
	private void showSplash(int cid) {
		Bitmap bmp = getChannelByCid(cid).getLogo();
		if (bmp != null) {
			splashImage.setImageBitmap(bmp);
			splashScreen.setVisibility(View.VISIBLE);
		}
	}

	private void hideSplash() {
		splashScreen.setVisibility(View.INVISIBLE);
	}

	/**
	 * The index must be valid in channelsList.
	 */
	private void selectChannel(int channelIndex) {
		clearSelectedChannelSelection();
		Channel toSelect = channelsList.get(channelIndex);
		doSelectChannel(toSelect);
	}

	/**
	 * An unknown id leaves no channel highlighted.
	 */
	private void selectChannelByCid(int cid) {
		clearSelectedChannelSelection();
		Channel toSelect = channels.get(cid);
		if (toSelect != null) {
			doSelectChannel(toSelect);
		}
	}

	/**
	 * Restores the plain border of the previous highlight.
	 */
	private void clearSelectedChannelSelection() {
		if (selectedChan != null) {
			View v = selectedChan.getView();
			View innerView = v.findViewById(R.id.channelMenuInner);
			innerView.setBackground(ContextCompat.getDrawable(this, R.drawable.border));
		}
	}
	/**
	 * requestChildFocus travels up to the ScrollView, which scrolls the item into view; focus is
	 * then cleared from the item.
	 */
	private void doSelectChannel(Channel toSelect) {
		View v = toSelect.getView();
		View innerView = v.findViewById(R.id.channelMenuInner);
		innerView.setBackground(ContextCompat.getDrawable(this, R.drawable.selectedborder));
		selectedChan = toSelect;
		v.getParent().requestChildFocus(v, v);
		v.clearFocus();
		Log.i("bgtv-on", "Selected channel is now: [" + selectedChan.getName() + "]");
	}

	private void delTimer() {
		if (timer != null) {
			timer.shutdownNow();
			timer = null;
		}
	}

	/**
	 * All jobs share one thread, so a slow job delays the rest. The ping period is a random 5 to 9
	 * minutes, session checks start and repeat after separate random 240 to 299 seconds, clock
	 * sync runs at once, and usage stats start after 22 seconds and repeat every 59 minutes.
	 */
	private void setTimer() {
		delTimer();
		timer = new ScheduledThreadPoolExecutor(1);
		long updateIntervalMs = CHANNELS_UPDATE_INTERVAL * 60 * 1000;
		timer.scheduleAtFixedRate(new ChannelsUpdater(), updateIntervalMs, updateIntervalMs, TimeUnit.MILLISECONDS);
		int delay = (int) (5.0 * Math.random() + 5);
		timer.scheduleAtFixedRate(new Pinger(), delay, delay, TimeUnit.MINUTES);
		timer.scheduleAtFixedRate(new SeekBarTracker(), 1, 1, TimeUnit.SECONDS);
		timer.scheduleAtFixedRate(new ChannelMenuTimer(), 1, 1, TimeUnit.SECONDS);
		timer.scheduleAtFixedRate(new UsageStatsUpdater(this), 22, 59 * 60, TimeUnit.SECONDS);
		timer.scheduleAtFixedRate(new CheckSession(this), (int) (Math.random() * 60.0) + 240, (int) (Math.random() * 60.0) + 240, TimeUnit.SECONDS);
		timer.scheduleAtFixedRate(new ClockIndlenessRunnable(),	15, 15, TimeUnit.SECONDS);
		timer.scheduleAtFixedRate(new ClockSyncRunnable(), 0, 222, TimeUnit.MINUTES);
		timer.scheduleAtFixedRate(new LoginPeriodically(), 15, 15, TimeUnit.MINUTES);
	}
	/**
	 * Recordings span 0 to the duration, labelled with the position and the length, e.g. 5,425 s
	 * prints "01:30:25". Live streams span the window ending at the default position, labelled
	 * with the wall-clock times of the window start and of now.
	 */
	private void updateSeekbarPosition() {
		final TextView startTime = (TextView) findViewById(R.id.broadcastStartTime);
		final TextView endTime = (TextView) findViewById(R.id.broadcastEndTime);
		final long current = player.getCurrentPosition();
		final String startText;
		final String endText;
		final long end;
		final long start;
		if (!isPlayingLive()) {
			long length = player.getDuration() / 1000;
			startText = utc.format(current);
			endText = StringUtils.leftPad(""+ (length / 60 / 60), 2, '0') + ":" + StringUtils.leftPad("" + (length / 60 % 60),2,'0') + ":" + StringUtils.leftPad(""+ (length % 60      ),2,'0');
			end = player.getDuration();
			start = 0;
		} else {
			long now = System.currentTimeMillis() + correction;
			long dur = player.getDuration();
			long broadcastStart = now - dur;
			startText = sofia.format(new Date(broadcastStart));
			endText = sofia.format(now);
			end = player.getDefaultPosition();
			start = end - player.getDuration();
		}
		runOnUiThread(new Runnable() {
			@Override public void run() {
				startTime.setText(startText);
				endTime.setText(endText);
				PlayerActivity.this.progress.setMax((int) (end - start));
				PlayerActivity.this.progress.setProgress((int) (current - start));
			}
		}); 
	}

	/**
	 * Posts each host's ping value with the user id and agent string; a value of -3 marks a host
	 * whose ping threw.
	 */
	private static void submitStat(List<Pair<String, Float>> stats, Activity context) {
		HashMap<String, String> params = new HashMap<>();
		params.put("user", String.valueOf(BgTvOnUtils.getUid()));
		params.put("DEV",  HttpUtils.getProperAgent());
		for (Pair<String, Float> stringFloatPair : stats) {
			params.put(stringFloatPair.first,  stringFloatPair.second.toString());
		}
		Log.i("bgtv-on", "Stats:\n" + params);
		HttpUtils.post("ping_update_app", new RequestParams(params), new NoopHttpResponseHandler(context));
	}
	/**
	 * Fetches the host list, adds the default gateway as "GATE" when ip route exits with 0, then
	 * pings all hosts on a new thread.
	 */
	private void ping() throws IOException, InterruptedException {
		final Map<String, String> servers = new HashMap<>();
		HttpUtils.get("pinglist.json", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				int count = response.length();
				for (int i = 0; i < count; i++) {
					try {
						JSONObject server = response.getJSONObject(i);
						String name = server.getString("n");
						String addr = server.getString("a");
						servers.put(name, addr);
					} catch (JSONException e) {
						Log.e("bgtv-on", "Error reading server data: "	+ e.getMessage());
					}
				}
				Pair<String, Integer> gatewayResult = getGateway();
				if (gatewayResult != null) {
					if (gatewayResult.second == 0) {
						servers.put("GATE", gatewayResult.first);
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doPingServers(servers);
					}
				});
			}
		});
	}

	/**
	 * True while either the channel menu or a recordings or programme list is shown.
	 */
	private boolean isBroadcastListVisible() {
		return currentList != null || isChannelsMenuVisible();
	}

	private boolean isChannelsMenuVisible() {
		return scrollView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Showing goes through showChannelsMenu, which resets the auto-hide counter; hiding sets the
	 * visibility directly.
	 */
	private void toggleChannelsMenu() {
		if (scrollView.getVisibility() == View.INVISIBLE) {
			showChannelsMenu();
		} else {
			scrollView.setVisibility(View.INVISIBLE);
		}
	}

	private void hideChannelsMenu() {
		if (scrollView.getVisibility() == View.VISIBLE) {
			scrollView.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Brings the menu above the video and restarts its auto-hide countdown.
	 */
	private void showChannelsMenu() {
		if (scrollView.getVisibility() == View.INVISIBLE) {
			scrollView.setVisibility(View.VISIBLE);
			scrollView.bringToFront();
			channelsVisibleFor = 0;
		}
	}

	/**
	 * Hosts are pinged one after another off the UI thread; the results are submitted from the UI
	 * thread.
	 */
	private void doPingServers(@SuppressWarnings("Convert2Diamond") final Map<String, String> servers) {
		new Thread(new Runnable() {
			@Override public void run() {
				final List<Pair<String, Float>> stats = new LinkedList<Pair<String, Float>>();
				for (String server : servers.keySet()) {
					try {
						float ret = doPingServer(servers.get(server));
						stats.add(new Pair<String, Float>(server, ret));
					} catch (Exception e) {
						Log.e("bgtv-on", "Error pinging server.", e);
						stats.add(new Pair<String, Float>(server, -3f));
					}
				}
				runOnUiThread(new Runnable() {
				  @Override public void run() {
					  submitStat(stats, PlayerActivity.this);
				  }
			  });
			}
		}).start();
	}

	/**
	 * Sums every "time=X ms" value and divides by count, not by the number of matches: "time=12.5
	 * ms" and "time=14.1 ms" with count 2 give 13.3. Only times written with a decimal point
	 * match.
	 */
	private static float getPingStats(String s, int count) {
		float f;
		if (count <= 0) {
			f = 0f;
		} else {
			Pattern timePattern = Pattern.compile("(?m)time=(\\d*\\.\\d*) ms");
			Matcher m = timePattern.matcher(s);
			int i = 0;
			float result = 0;
			while (m.find(i)) {
				i = m.end();
				result += Float.parseFloat(m.group(1));
			}
			f = result / count;
		}
		return f;
	}
	/**
	 * On a match the gateway address replaces the command output in the pair; an exception gives
	 * null.
	 */
	private static Pair<String, Integer> getGateway() {
		Pair<String, Integer> result;
		try {
			result = exec("ip route show");
			String first = result.first;
			Pattern pattern = Pattern.compile("default via (\\d+\\.\\d+\\.\\d+\\.\\d+)");
			Matcher matcher = pattern.matcher(first);
			if (matcher.find()) {
				result = new Pair<String, Integer>(matcher.group(1), result.second);
			}
		} catch (Exception e) {
			Log.e("bgtv-on", "Error pinging gateway.", e);
			result = null;
		}
		return result;
	}
	/**
	 * Waits for the process to exit, then reads stdout and stderr into one string labelled
	 * "Output:" and "Error:", and returns it with the exit code. A single argument is split by
	 * Runtime.exec itself.
	 */
	private static Pair<String, Integer> exec(String ... cmd) throws Exception {
		int exit;
		Runtime runtime = Runtime.getRuntime();
		Process proc;
		BufferedReader buffer;
		final StringBuilder echo;
		try {
			if (cmd.length > 1)
				proc = runtime.exec(cmd);
			else
				proc = runtime.exec(cmd[0]);
			proc.waitFor();
			exit = proc.exitValue();
		} catch (Exception e) {
			Log.e("bgtv-on", "Failed to execute [" + Arrays.toString(cmd) + "]", e);
			throw e;
		}
		InputStreamReader reader = new InputStreamReader(proc.getInputStream());
		buffer = new BufferedReader(reader);
		echo = new StringBuilder();
		String line;
		echo.append("Output:");
		while ((line = buffer.readLine()) != null) {
			echo.append(line).append("\n");
		}
		reader = new InputStreamReader(proc.getErrorStream());
		buffer = new BufferedReader(reader);
		echo.append("Error:");
		while ((line = buffer.readLine()) != null) {
			echo.append(line).append("\n");
		}
		String result = echo.toString();
		proc.destroy();
		return new Pair<String, Integer>(result, exit);
	}
	/**
	 * Hosts that are blank or start with "-" are rejected, so they cannot be read as ping options.
	 * Four pings are sent 0.25 s apart, each 1000 bytes; exit 0 gives the average time, -1 gives
	 * -1 and any other code -2.
	 */
	private static float doPingServer(String host) throws Exception {
		if (host == null || host.trim().isEmpty() || host.startsWith("-")) {
			throw new IllegalArgumentException("Invalid host [" + host + "]");
		}
		float ret;
		int exit;
		Log.v("bgtv-on", "About to ping [" + host + "] using runtime.exec");
		Pair<String, Integer> result = exec("ping", "-i", "0.25", "-s", "1000", "-c", String.valueOf(PING_COUNT), host);
		exit = result.second;
		final String res = result.first;
		Log.i("bgtv-on", "Ping: " + host + "\n" + res);
		switch (exit) {
			case -1:
				Log.e("bgtv-on", "ping failed, exit = 1");
				ret = -1;
				break;
			case 0:
				ret = getPingStats(res, PING_COUNT);
				Log.e("bgtv-on", "Ping: " + host + " => " + ret);
				break;
			default:
				Log.e("bgtv-on", "ping error, exit = 2");
				ret = -2;
				break;
		}
		return ret;
	}
	private BroadcastExecutor createStartRecordingsExecutor() {
		return new BroadcastExecutor() {
			@Override public void startBroadcast(final Broadcast rowItem, final String cid) {
				String qString = "bid=" + rowItem.bid + "&s=" + rowItem.server + "&cid=" + cid;
				Intent startPlayer = getIntent();
				startPlayer.putExtra(EXTRA_RECORDING, qString);
				startPlayer.putExtra(EXTRA_RECORDING_TITLE, rowItem.name);
				swiperDelegate.setProperties(recordings, dummyVisController);
				swiperDelegate.act(true, new Runnable() {
					@Override public void run() {
						recordingsListVisibilityController.hideAndDontShowCahnnels();
						showSplash(Integer.parseInt(cid));
						processIntent();
					}
				});
			}
		};
	}

	/**
	 * Every 15 minutes posts the stored code to login_b. CheckIdleMode.login runs on success and
	 * on every failure except a 302 response.
	 */
	private class LoginPeriodically implements Runnable {
		@Override public void run() {
			final HashMap<String, String> loginParams = new HashMap<String, String>();
			loginParams.put("code", BgTvOnUtils.getCredentials().pass);
			runOnUiThread(new Runnable() {
				@Override public void run() {
					HttpUtils.post("login_b", new RequestParams(loginParams), new AsyncHttpResponseHandler() {
						private void gotoLogin() {
							CheckIdleMode.login(PlayerActivity.this);
						}
						@Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
							gotoLogin();
						}
						@Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
							if (statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
								gotoLogin();
							}
						}
					});
				}
			});
		}
	}
}
