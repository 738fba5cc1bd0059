/*
 * Static helpers shared by the screens: hiding the system bars, centered toasts, and one private
 * preferences file that holds the login code and the quality setting. Credentials, uid and email
 * also live in volatile static fields, so each thread reads the latest value. saveCredentials and
 * checkStoredCredentials fill the credentials field. clearStoredCredentialsAndLogin empties both
 * the file and the field before calling CheckIdleMode.showWarning. Enum settings are stored by
 * constant name and read back with valueOf.
 */
package com.bravivia.player.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.bravivia.player.CheckIdleMode;
import com.bravivia.player.model.QualityOptions;

import java.io.Closeable;
import java.io.IOException;

public class BgTvOnUtils {
    private static final String PREFERENCES = "bgtv-on";
    private static final String USER = "user";
    private static final String PASS = "pass";
    private static final String QUALITY = "quality";

    /**
     * Immutable: a new pair replaces the old one, so a reader of the volatile field never sees the
     * user from one login with the pass from another.
     */
    public static class Credentials {
        public final String user;
        public final String pass;

        Credentials(String user, String pass) {
            this.user = user;
            this.pass = pass;
        }
    }

    private static volatile Credentials credentials;
    /**
     * -1 means no uid has been set yet.
     */
    private static volatile int uid = -1;
    private static volatile String email;

    public static void hideSystemUi(Activity activity) {
        // With immersive sticky, a swipe shows the bars only briefly, and they hide again without
        // the app being told.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void showCenteredToast(Context context, int msgId) {
        showCenteredToast(context, context.getString(msgId));
    }

    public static void showCenteredToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean saveCredentials(Context context, String user, String pass) {
        // commit writes synchronously and reports whether it succeeded, so the in-memory copy
        // changes only when the stored one did.
        boolean saved = preferences(context).edit().putString(USER, user).putString(PASS, pass).commit();
        if (saved) {
            credentials = new Credentials(user, pass);
        }
        return saved;
    }

    /**
     * Loads the stored credentials, if there are any.
     */
    public static boolean checkStoredCredentials(Context context) {
        SharedPreferences preferences = preferences(context);
        // The pass alone decides whether credentials exist; a stored pass with no user gives an
        // empty user.
        String pass = preferences.getString(PASS, null);
        if (pass == null) {
            return false;
        }
        credentials = new Credentials(preferences.getString(USER, ""), pass);
        return true;
    }

    public static Credentials getCredentials() {
        return credentials;
    }

    public static void clearStoredCredentialsAndLogin(Context context, boolean showWarning) {
        // Clearing both the file and the field means a later checkStoredCredentials returns false
        // and getCredentials returns null.
        preferences(context).edit().remove(USER).remove(PASS).commit();
        credentials = null;
        CheckIdleMode.showWarning(context, showWarning);
    }

    public static int getUid() {
        return uid;
    }

    public static void setUid(int newUid) {
        uid = newUid;
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String newEmail) {
        email = newEmail;
    }

    /**
     * Accepts null. An IOException is logged as a warning and not rethrown.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG.TAG, "Error closing.", e);
            }
        }
    }

    public static QualityOptions getQualitySettings(Context context) {
        return getProperty(context, QUALITY, QualityOptions.class, QualityOptions.Auto);
    }

    public static void setQualitySettings(Context context, QualityOptions quality) {
        setProperty(context, QUALITY, quality);
    }

    public static <E extends Enum<E>> E getProperty(Context context, String name, Class<E> type, E defaultValue) {
        String value = preferences(context).getString(name, null);
        try {
            // A missing value, or a stored name that no constant has (for example "Medium" for
            // QualityOptions), makes valueOf throw and falls back to defaultValue.
            return value == null ? defaultValue : Enum.valueOf(type, value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public static <E extends Enum<E>> void setProperty(Context context, String name, E value) {
        // Stored under the constant's name. If a constant is renamed, values stored before the
        // rename fall back to the default. apply writes in the background.
        preferences(context).edit().putString(name, value.name()).apply();
    }

    /**
     * The HLS playlist of a recording: the server that the recordings list names, then the
     * channel and the broadcast.
     */
    public static String getVodServerUrl(String server, String cid, String bid) {
        // Plain http with no escaping of the parts; for cid 7 and bid 42 the path after the server
        // is /vod/7/42/playlist.m3u8.
        return "http://" + server + "/vod/" + cid + "/" + bid + "/playlist.m3u8";
    }
}
