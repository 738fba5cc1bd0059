/*
 * Fills a ListView with recordings fetched as JSON and grouped by day. The constructor builds the
 * adapter and the click handlers, then starts an asynchronous request. On success, the "current"
 * object is parsed into RecordingDay items, with date keys holding time keys. Days are sorted,
 * newest first when rows are clickable, and broadcasts within each day by time. The result is
 * flattened into the adapter with a disabled DayAsBroadcast header before each day. When an
 * executor is supplied, clicking a broadcast tints its row and passes the broadcast and channel id
 * to the executor. A broadcast whose bid matches the previous selection is selected and scrolled
 * to mid-screen.
 */
package com.bravivia.player.activities;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravivia.player.R;
import com.bravivia.player.components.JsonResponseHandler;
import com.bravivia.player.components.NoopHttpResponseHandler;
import com.bravivia.player.model.Broadcast;
import com.bravivia.player.model.BroadcastExecutor;
import com.bravivia.player.model.RecordingDay;
import com.bravivia.player.utils.HttpUtils;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.WordUtils;
import org.json.JSONException;
import org.json.JSONObject;

class ListRecordings {
    /**
     * 86,400,000 ms, used to turn a parsed date into a count of whole days since the epoch.
     */
    private static final long MSECS_IN_DAY = TimeUnit.DAYS.toMillis(1);
    private ArrayAdapter<Broadcast> adapter;
    /**
     * Maps adapter positions to the clickable broadcast and its cid. getView fills it as rows are
     * drawn, and the item click listener reads it. Header positions are never added.
     */
    private Map<Integer, Pair<Broadcast, String>> stored = new LinkedHashMap<>();
    private Integer previousSelection;
    private ListView mainView;
    private final BgTvOnBaseActivity parentActivity;
    private BroadcastExecutor startBroadcastExecutor;


    ListRecordings(final BgTvOnBaseActivity parentActivity, ListView mainView,
                   String cid, String url, BroadcastExecutor startBroadcastExecutor, String previousSelection) {
        this.parentActivity = parentActivity;
        this.startBroadcastExecutor = startBroadcastExecutor;
        // The bid of the earlier choice, given as text; Integer.parseInt throws
        // NumberFormatException if the text is not numeric.
        this.previousSelection = previousSelection==null ? null : Integer.parseInt(previousSelection);
        this.mainView = mainView;

        stored.clear();

        // True only when an executor is given. The flag enables clicks and also makes
        // fetchRecordings sort days newest first.
        final boolean clikable = startBroadcastExecutor!=null;
        final LayoutInflater mInflater = parentActivity.getLayoutInflater();
        adapter = new ArrayAdapter<Broadcast>(parentActivity, R.layout.recordings_list_item) {
            // Holds the default background of the last inflated row. Broadcast rows restore it
            // because a recycled view may still carry the header drawable.
            Drawable savedBackground;

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override public boolean isEnabled(int position) {
                final Broadcast rowItem = getItem(position);
                // Header rows are disabled, so the list will not select or click them.
                return !(rowItem instanceof DayAsBroadcast);
            }

            @NonNull @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.recordings_list_item, null);
                    holder = new ViewHolder();
                    holder.startTime = (TextView) convertView.findViewById(R.id.bcTime);
                    holder.title = (TextView) convertView.findViewById(R.id.bcTitle);
                    convertView.setTag(holder);
                    savedBackground = convertView.getBackground();
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final View convertViewToPass = convertView;
                final Broadcast rowItem = getItem(position);
                // Header rows reuse these two fields: time holds the dd/MM date and name holds the
                // weekday.
                holder.startTime.setText(rowItem.time);
                holder.title.setText(rowItem.name);

                if (!(rowItem instanceof DayAsBroadcast)) {

                    // Styles are set on every bind because a recycled view may have been styled as
                    // a header.
                    holder.startTime.setTextAppearance(parentActivity, R.style.recording);
                    holder.title.setTextAppearance(parentActivity, R.style.recording);

                    convertView.setClickable(clikable);
                    convertView.setBackground(savedBackground);
                    if(clikable) {
                        // Records the row so the list's item click listener can find it by
                        // position. Both that listener and the row's own listener lead to
                        // startRecording.
                        stored.put(position, new Pair<>(rowItem, cid));

                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startRecording(convertViewToPass, rowItem, cid);
                            }
                        });
                    }

                } else {
                    convertView.setBackground(parentActivity.getResources().getDrawable(R.drawable.program_day));
                    holder.startTime.setTextAppearance(parentActivity, R.style.dayOfWeek);
                    holder.title.setTextAppearance(parentActivity, R.style.dayOfWeek);
                    // Drops a listener left over when a broadcast row is recycled into a header.
                    convertView.setOnClickListener(null);
                }

                return convertView;
            }

            class ViewHolder {
                TextView startTime;
                TextView title;
            }
        };

        mainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Nothing is stored for headers, or for any row when there is no executor, so
                // clicks on those do nothing.
                Pair<Broadcast, String> recording = stored.get(position);
                if (recording != null) {
                    startRecording(view, recording.first, recording.second);
                }
            }
        });

        mainView.setAdapter(adapter);

        // The request is asynchronous, so the adapter stays empty until setModel runs on success.
        fetchRecordings(url, cid, clikable);
    }

    private void startRecording(View view, Broadcast rowItem, String cid) {
        // Tints the row green before handing off. This path runs only for clickable rows, so the
        // executor is not null here.
        view.setBackground(parentActivity.getResources().getDrawable(R.drawable.cornersgreener));
        startBroadcastExecutor.startBroadcast(rowItem, cid);
    }

    private void fetchRecordings(String url, String cid, final boolean reverseBroadcasts) {
        RequestParams params = new RequestParams();
        // Concatenating with an empty string turns a null cid into the text "null".
        params.add("cid", "" + cid);
        HttpUtils.get(url, params, new JsonResponseHandler() {
            @Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    //noinspection ConstantConditions
                    final JSONObject recordingsObject = response.getJSONObject("current");
                    List<RecordingDay> allRecordings = composeSingleRecordings(recordingsObject, reverseBroadcasts);
                    setModel(allRecordings);
                } catch (JSONException e) {
                    parentActivity.showCenteredToast(R.string.errorFetchingProgramme);
                    Log.e("bgtv-on", "Error processing recording list.", e);
                }
            }

            @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                NoopHttpResponseHandler.fail(parentActivity, statusCode, headers, responseString, error);
            }
        });
    }

    private void sortRecordings(List<RecordingDay> allRecordings, final boolean reverseBroadcasts) {
        Collections.sort(allRecordings, new Comparator<RecordingDay>() {
            @Override
            public int compare(RecordingDay t1, RecordingDay t2) {
                // Stamps are whole days since the epoch, so the difference fits an int. For stamps
                // 17000 and 17001 the result is -1; when reversed it becomes 1, so 17001 sorts
                // first.
                final int ret = t1.stamp - t2.stamp;
                return (reverseBroadcasts ? -1 : 1) * ret;
            }
        });

        Comparator<Broadcast> comparator = new Comparator<Broadcast>() {
            @Override
            public int compare(Broadcast o1, Broadcast o2) {
                // Timestamps are minutes counted from the epoch day of a parsed HH:mm:ss value.
                // Every entry shares the same time zone offset, so order follows clock time. An
                // unparseable time keeps 0.
                return o1.timeStamp - o2.timeStamp;
            }
        };
        for (RecordingDay recordingDay : allRecordings) {
            Collections.sort(recordingDay.broadcasts, comparator);
        }
    }

    private void setModel(List<RecordingDay> allRecordings) {
        // Weekday names and the dd/MM label are produced for the Bulgarian locale.
        Locale bgLocale = new Locale("bg");
        // The array is indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7
        // (Saturday).
        String[] dayNames = new DateFormatSymbols(bgLocale).getWeekdays();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat reFormat = new SimpleDateFormat("dd/MM", bgLocale);
        final Calendar calendar = Calendar.getInstance();
        // The list is cleared before refilling, so a repeated success does not duplicate rows.
        adapter.clear();
        Integer selectedPosition = null;
        for (int i = 0; i < allRecordings.size(); i++) {
            final RecordingDay recordingDay = allRecordings.get(i);

            String day = recordingDay.date;
            String toDisplay = day;
            // If parsing fails, the raw key is shown both as the date and as the day name.
            try {
                Date date = format.parse(recordingDay.date);
                toDisplay = reFormat.format(date);
                calendar.setTime(date);
                final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                day = dayNames[dayOfWeek];
            } catch (ParseException e) {
                Log.e("bgtv-on", e.getMessage());
            }

            // WordUtils.capitalize uppercases the first letter of each word in the label and the
            // weekday name.
            Broadcast forDay = new DayAsBroadcast(WordUtils.capitalize(toDisplay), WordUtils.capitalize(day));
            adapter.add(forDay);
            for (int j = 0; j < recordingDay.broadcasts.size(); j++) {
                final Broadcast broadcast = recordingDay.broadcasts.get(j);
                adapter.add(broadcast);
                if (previousSelection != null && previousSelection.equals(broadcast.bid)) {
                    // getCount after the add equals the row's position plus one;
                    // doSelectPreviousRecording subtracts that back. For example, with a header at
                    // 0 and the match at 1, the count is 2. If several rows match, the last one
                    // wins.
                    selectedPosition = adapter.getCount();
                }
            }
        }

        // The list takes focus before any selection is applied to it.
        mainView.requestFocusFromTouch();

        if (selectedPosition != null) {
            doSelectPreviousRecording(selectedPosition);
        }
    }

    private void doSelectPreviousRecording(final Integer selectedPosition) {
        WindowManager wm = (WindowManager) parentActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        // A top offset of half the screen height places the selected row at the middle of the
        // display. Duration 0 moves it without animation.
        mainView.setSelection(selectedPosition-1);
        mainView.smoothScrollToPositionFromTop(selectedPosition-1,height/2,0);
    }

    private List<RecordingDay> composeSingleRecordings(JSONObject response, boolean reverseBroadcasts) {
        Iterator<String> dates = response.keys();
        List<RecordingDay> ret = new LinkedList<>();
        final SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
        while(dates.hasNext()) {
            try {
                final String next = dates.next();
                // Stays 0 when the key is not a yyyy-MM-dd date, so such days sort as the oldest.
                int stamp = 0;
                try {
                    final Date date = parser.parse(next);
                    // The date is parsed at local midnight and divided into whole days. For
                    // example, 1970-01-02 in UTC gives 86,400,000 / 86,400,000 = 1.
                    stamp = (int) (date.getTime() / MSECS_IN_DAY);
                } catch (ParseException ignored) {
                }
                final JSONObject data = response.getJSONObject(next);
                final List<Broadcast> broadcasts = composeRecordingForDay(data);
                final RecordingDay recording = new RecordingDay(next, broadcasts, stamp);
                ret.add(recording);
            } catch (JSONException e) {
                Log.e("bgtv-on", e.getMessage());
                e.printStackTrace();
            }
        }
        sortRecordings(ret, reverseBroadcasts);
        // Sorted in place before being wrapped, so callers receive the final order and cannot
        // modify it.
        return Collections.unmodifiableList(ret);
    }

    private List<Broadcast> composeRecordingForDay(JSONObject data) {
        Iterator<String> recordings = data.keys();
        List<Broadcast> ret = new LinkedList<>();
        final SimpleDateFormat parser = new SimpleDateFormat("HH:mm:ss");
        final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        while(recordings.hasNext()) {
            try {
                final String time = recordings.next();
                // Shown when the key is not an HH:mm:ss time.
                String displayTime = "??:??";
                int timeStamp = 0;
                try {
                    final Date date = parser.parse(time);
                    timeStamp = (int) (date.getTime() / 60000L);
                    displayTime = formatter.format(date);
                } catch (ParseException e) {
                    Log.e("bgtv-on", "Error parsing:" + e.getMessage());
                }

                final JSONObject singleData = data.getJSONObject(time);
                // A missing "bcast" throws, which skips only this entry.
                final String name = singleData.getString("bcast");
                final Integer bid;
                // isNull is true for both a JSON null and a missing key, so bid and url may be
                // null in either case.
                if(singleData.isNull("bid")) {
                    bid = null;
                } else {
                    bid = singleData.getInt("bid");
                }
                final String url;
                if (singleData.isNull("url")) {
                    url = null;
                } else {
                    url = singleData.getString("url");
                }
                final Broadcast bcast = new Broadcast(displayTime, timeStamp, name, url, bid);
                ret.add(bcast);
            } catch (JSONException e) {
                Log.e("bgtv-on", e.getMessage());
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * A header row built in the shape of a Broadcast. Its time holds the date label, its name
     * holds the weekday, its timestamp is 0, and it has no url or bid. The adapter recognises it
     * by type.
     */
    private class DayAsBroadcast extends Broadcast {
        DayAsBroadcast(String time, String name) {
            super(time, 0, name, null, null);
        }
    }

}
