package com.bravivia.player.utils;

import android.os.Build;

import com.bravivia.player.PlayerApp;
import com.bravivia.player.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * One client for every request to the service. Redirects are not followed, since a login answers
 * 302; its session cookie stays in the client's cookie store for the later requests.
 */
public class HttpUtils {
    private static AsyncHttpClient client;

    public static synchronized AsyncHttpClient getClient() {
        if (client == null) {
            client = new AsyncHttpClient();
            client.setEnableRedirects(false);
            client.setUserAgent(getProperAgent());
        }
        return client;
    }

    private static String absolute(String url) {
        return PlayerApp.getContext().getString(R.string.baseUrl) + url;
    }

    public static void get(String url, RequestParams params, ResponseHandlerInterface handler) {
        get(getClient(), url, params, handler);
    }

    public static void get(AsyncHttpClient client, String url, RequestParams params, ResponseHandlerInterface handler) {
        // A handler made on a thread without a Looper (LogUploader's executor) answers on the library's thread.
        if (handler.getUseSynchronousMode()) {
            handler.setUsePoolThread(true);
        }
        client.get(absolute(url), params, handler);
    }

    public static void post(String url, RequestParams params, ResponseHandlerInterface handler) {
        getClient().post(absolute(url), params, handler);
    }

    public static void getByUrl(String url, RequestParams params, ResponseHandlerInterface handler) {
        getClient().get(url, params, handler);
    }

    /** The device, as the stats name it. */
    public static String getProperAgent() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
