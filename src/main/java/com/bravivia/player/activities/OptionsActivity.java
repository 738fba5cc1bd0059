/*
 * Options screen that shows the stored email and access code, loads the subscription status from
 * the server, and offers logout and back. onCreate fills the view once. getSubscription then
 * updates the expiry text asynchronously when its JSON reply arrives.
 */
package com.bravivia.player.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.bravivia.player.R;
import com.bravivia.player.components.JsonResponseHandler;
import com.bravivia.player.components.NoopHttpResponseHandler;
import com.bravivia.player.utils.BgTvOnUtils;
import com.bravivia.player.utils.HttpUtils;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionsActivity extends BgTvOnBaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.options);
        setupInfo();
    }

    private void setupInfo() {
        String user = BgTvOnUtils.getEmail();
        TextView userName = (TextView)findViewById(R.id.username);
        userName.setText(user);

        // Shows the stored code in plain text in the pass field.
        String code = BgTvOnUtils.getCredentials().pass;
        TextView passView = (TextView)findViewById(R.id.pass);
        passView.setText(code);

        getSubscription();

    }

    /**
     * Both a success and a 302 reply clear the stored credentials and return to login. Any other
     * failure is passed to the base handler and leaves the user on this screen.
     */
    public void logout(View view) {
        HttpUtils.post(
                "logout",
                null,

                new NoopHttpResponseHandler(this) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        loginAgain();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
                            super.onFailure(statusCode, headers, responseBody, error);
                        } else {
                            loginAgain();
                        }
                    }
                });
    }

    private void loginAgain() {
        BgTvOnUtils.clearStoredCredentialsAndLogin(this, false);
    }

    public void getSubscription() {
        HttpUtils.get(
                "incl/payment_update_json",
                new RequestParams(),
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        try {
                            String msg;

                            // A null body, or a "sub_till" that is missing or JSON null, means no
                            // subscription. Otherwise "on_sub" picks the "expires" or the
                            // "expired" label, followed by the date text, e.g. "<expires label>
                            // 2030-01-01".
                            if (response == null || response.isNull("sub_till")) {
                                msg = getResources().getString(R.string.noSubscription);
                            } else {

                                boolean isOn = response.getBoolean("on_sub");
                                String subTill = response.getString("sub_till");
                                String status;

                                if (isOn) {
                                    status = getResources().getString(R.string.expires);
                                } else {
                                    status = getResources().getString(R.string.expired);
                                }

                                msg = status + " " + subTill;
                            }

                            TextView target = (TextView) findViewById(R.id.subscriptionExpires);
                            target.setText(msg);
                        } catch (JSONException e) {
                            showCenteredToast(R.string.error);
                        }


                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Shows the network error label followed by the HTTP status, where 0 means
                        // no status was received.
                        String msg = getResources().getString(R.string.networkError) + ": " + statusCode;
                        showCenteredToast(msg);
                    }
                });
    }

    public void back(View view) {
        finish();
    }
}
