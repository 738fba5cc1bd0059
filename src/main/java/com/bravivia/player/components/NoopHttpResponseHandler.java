/*
 * Handles requests whose answer the app never reads: a success does nothing. A failure is logged
 * with its status and body, then shown as a centered toast that joins the network-error text and
 * the status. The static fail lets other handlers report a failure the same way.
 */
package com.bravivia.player.components;

import android.app.Activity;
import android.util.Log;

import com.bravivia.player.R;
import com.bravivia.player.utils.BgTvOnUtils;
import com.bravivia.player.utils.TAG;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Ignores the answer; a failure is shown to the user as a network error with its status.
 */
public class NoopHttpResponseHandler extends AsyncHttpResponseHandler {
    private final Activity activity;

    public NoopHttpResponseHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // The body is null when no answer came back, and new String(null) would throw, so null is
        // passed on as is.
        fail(activity, statusCode, headers, responseBody == null ? null : new String(responseBody), error);
    }

    public static void fail(Activity activity, int statusCode, Header[] headers, String body, Throwable error) {
        Log.e(TAG.TAG, "Request failed with " + statusCode + ": " + body, error);
        // The toast text is the network-error string, a colon, then the status; for status 503 it
        // ends in ": 503".
        BgTvOnUtils.showCenteredToast(activity, activity.getString(R.string.networkError) + ": " + statusCode);
    }
}
