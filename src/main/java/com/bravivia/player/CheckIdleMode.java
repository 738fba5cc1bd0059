/*
 * A broadcast receiver that, on any intent it receives, asks PowerManager whether the device is
 * interactive and opens LoginActivity if it is, or LogoutActivity if it is not. The static helpers
 * each start one of those activities with NEW_TASK and CLEAR_TASK, so they can be called from a
 * receiver or other non-activity context, and each replaces whatever task the activity would join.
 * They differ only in the boolean extra they attach: LOGOUT, EXIT, showWarning, or none. One
 * static instance is kept: the first object built becomes INSTANCE, and getInstance creates one
 * lazily if none exists yet.
 */
package com.bravivia.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.bravivia.player.activities.LoginActivity;
import com.bravivia.player.activities.LogoutActivity;

public class CheckIdleMode extends BroadcastReceiver {
    /**
     * Set by the first constructor call or by getInstance, and never reset afterwards.
     */
    private static CheckIdleMode INSTANCE;

    public static CheckIdleMode getInstance(){
        if(INSTANCE == null) {
            INSTANCE = new CheckIdleMode();
        }
        return INSTANCE;
    }



    public CheckIdleMode() {
        // Later instances, such as ones the system creates for each broadcast, leave the stored
        // instance unchanged.
        if (INSTANCE == null) INSTANCE = this;
    }

    @Override public void onReceive(Context context, Intent intent) {
        Log.i("bgtv-on", "Received: " + intent.getAction());
        // On SDK levels above 20 isInteractive decides; on 20 and below isScreenOn does. A true
        // result leads to login, a false one to logout.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //noinspection ConstantConditions
        if ((Build.VERSION.SDK_INT > 20 && pm.isInteractive()) || (Build.VERSION.SDK_INT<=20 && pm.isScreenOn())) {
            login(context);
        } else {
            logout(context);
        }
    }

    public static void logout(Context context) {
        Intent dialogIntent = new Intent(context, LogoutActivity.class);
        dialogIntent.putExtra("LOGOUT", true);
        // CLEAR_TASK only takes effect together with NEW_TASK, which also lets startActivity
        // succeed from a context that is not an activity.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);
    }

    public static void login(Context context) {
        Intent dialogIntent = new Intent(context, LoginActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);
    }

    public static void exit(Context context) {
        Intent dialogIntent = new Intent(context, LoginActivity.class);
        dialogIntent.putExtra("EXIT", true);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);
    }

    public static void showWarning(Context context, boolean showWarning) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("showWarning", showWarning);
        context.startActivity(intent);
    }
}
