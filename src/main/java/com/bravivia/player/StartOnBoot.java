/*
 * A broadcast receiver that starts LoginActivity through CheckIdleMode.login for any intent it
 * receives.
 */
package com.bravivia.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartOnBoot extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        CheckIdleMode.login(context);

    }
}
