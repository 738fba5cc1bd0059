/*
 * Builds a usage report from the uid held by BgTvOnUtils, the device string from HttpUtils and the
 * app's version string. It then posts the report to the app-stats address on the UI thread, where
 * NoopHttpResponseHandler ignores the answer and shows a toast if the request fails.
 */
package com.bravivia.player.activities.runnables;

import android.app.Activity;

import com.bravivia.player.R;
import com.bravivia.player.components.NoopHttpResponseHandler;
import com.bravivia.player.utils.BgTvOnUtils;
import com.bravivia.player.utils.HttpUtils;
import com.bravivia.player.utils.Urls;
import com.loopj.android.http.RequestParams;

/**
 * Tells the server that this user watches on this device with this version of the app.
 */
public class UsageStatsUpdater implements Runnable {
    private final Activity activity;

    public UsageStatsUpdater(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final RequestParams params = new RequestParams();
        // The value is String.valueOf(getUid()), so before setUid is called the report carries -1.
        params.put("user", String.valueOf(BgTvOnUtils.getUid()));
        params.put("DEV", HttpUtils.getProperAgent());
        params.put("ver", activity.getString(R.string.version));
        // The handler is created inside this runnable, so it is made on the UI thread; loopj then
        // answers on that thread, which the failure toast needs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HttpUtils.post(Urls.APP_STAT_URL, params, new NoopHttpResponseHandler(activity));
            }
        });
    }
}
