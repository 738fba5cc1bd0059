/*
 * Screen shown after a logout. When the intent carries LOGOUT=true it posts a logout request once,
 * and its button leads back to login through CheckIdleMode.
 */
package com.bravivia.player.activities;

import android.util.Log;
import android.view.View;

import com.bravivia.player.CheckIdleMode;
import com.bravivia.player.R;
import com.bravivia.player.components.NoopHttpResponseHandler;
import com.bravivia.player.utils.HttpUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

public class LogoutActivity extends BgTvOnBaseActivity {

    @Override
    protected void onResume() {
        super.onResume();

        setContentView(R.layout.activity_logout);

        boolean shouldLogout = getIntent().getBooleanExtra("LOGOUT", false);
        // Removing the extra makes the logout run once; a later resume of the same intent does not
        // send another request.
        getIntent().removeExtra("LOGOUT");

        if (shouldLogout) {
            logout();
        }

    }

    private void logout() {
        Log.i("bgtv-on", "Logging out ....");
        HttpUtils.post(
                "logout",
                null,
                new NoopHttpResponseHandler(this) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A 302 reply is treated as a normal logout. Other failures go to the base
                        // handler.
                        if (statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
                            super.onFailure(statusCode, headers, responseBody, error);
                        }
                    }
                });
    }

    public void login(View view) {
        CheckIdleMode.login(this);
    }
}
