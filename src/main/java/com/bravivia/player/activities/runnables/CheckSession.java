package com.bravivia.player.activities.runnables;

import android.app.Activity;
import android.util.Log;

import com.bravivia.player.utils.BgTvOnUtils;
import com.bravivia.player.utils.HttpUtils;
import com.bravivia.player.utils.TAG;
import com.bravivia.player.utils.Urls;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Asks the server whether this box's session is still the current one of its code. When the code
 * has since logged in on another box, the stored code is cleared and the login screen shows why.
 */
public class CheckSession implements Runnable {
    private final Activity activity;

    public CheckSession(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HttpUtils.get(Urls.CHECK_SESSION, new RequestParams(), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (!response.optBoolean("current", true)) {
                            Log.i(TAG.TAG, "The code has logged in elsewhere.");
                            BgTvOnUtils.clearStoredCredentialsAndLogin(activity, true);
                        }
                    }
                });
            }
        });
    }
}
