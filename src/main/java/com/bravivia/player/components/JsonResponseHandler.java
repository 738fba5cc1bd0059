package com.bravivia.player.components;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * A JSON handler whose failures all reach the String form of onFailure. loopj hands a failure
 * without a body (no answer) to the JSONObject form, which the app's handlers don't override.
 */
public class JsonResponseHandler extends JsonHttpResponseHandler {
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        onFailure(statusCode, headers, (String) null, throwable);
    }
}
