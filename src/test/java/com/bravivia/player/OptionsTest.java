/*
 * Opens the options screen after a login and checks what it shows: the account, and a subscription
 * line for each stub code (123456 active, 222222 expired, 333333 none). It also checks the network
 * error toast when the site is down. Logout, with or without a session cookie, must clear the
 * stored code and lead back to the login form.
 */
package com.bravivia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.bravivia.player.activities.LoginActivity;
import com.bravivia.player.activities.OptionsActivity;
import com.bravivia.player.activities.PlayerActivity;
import com.bravivia.player.utils.BgTvOnUtils;
import com.bravivia.player.utils.HttpUtils;

import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The options screen, its subscription line, logout and back. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends StubbedTest {
    /**
     * Logs in, waits for the player's intent, then opens options with no intent.
     */
    private OptionsActivity optionsAfterLogin(String code) {
        typeCode(code);
        started(PlayerActivity.class);
        return open(OptionsActivity.class, null).get();
    }

    private static void waitForSubscription(OptionsActivity options, String expected) {
        // The subscription line fills in only after a request, so its text is waited for rather
        // than read once.
        waitFor(expected, () -> expected.equals(text(options, R.id.subscriptionExpires)));
    }

    @Test
    public void fivePressesOfFiveOpenOptionsWithTheActiveSubscription() {
        PlayerActivity player = loginAndPlay("123456");
        // Five down events of key 5 on the player open options; the options button below does the
        // same.
        for (int i = 0; i < 5; i++) {
            player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        }
        Intent intent = started(OptionsActivity.class);
        OptionsActivity options = open(OptionsActivity.class, intent).get();
        assertEquals("ivan@example.com", text(options, R.id.username));
        assertEquals("123456", text(options, R.id.pass));
        waitForSubscription(options, string(R.string.expires) + " 2027-06-30");

        player.findViewById(R.id.options).performClick();
        started(OptionsActivity.class);
    }

    @Test
    public void expiredSubscriptionShowsItsDate() {
        waitForSubscription(optionsAfterLogin("222222"), string(R.string.expired) + " 2026-11-30");
    }

    @Test
    public void noSubscriptionIsSaid() {
        waitForSubscription(optionsAfterLogin("333333"), string(R.string.noSubscription));
    }

    @Test
    public void serverDownShowsNetworkError() throws Exception {
        typeCode("123456");
        started(PlayerActivity.class);
        site.stop();
        try {
            open(OptionsActivity.class, null);
            // The site is restarted in finally, so later tests find it running even if the toast
            // never comes.
            waitForToast(string(R.string.networkError) + ": 0");
        } finally {
            site.start();
        }
    }

    @Test
    public void logoutWithoutASessionLeadsToTheFormToo() {
        OptionsActivity options = optionsAfterLogin("123456");
        // An empty cookie store drops the session, yet logout still clears the code and starts the
        // login screen.
        HttpUtils.getClient().setCookieStore(new BasicCookieStore());
        options.findViewById(R.id.logout).performClick();
        started(LoginActivity.class);
        assertFalse(BgTvOnUtils.checkStoredCredentials(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void logoutClearsTheCodeAndShowsTheForm() {
        OptionsActivity options = optionsAfterLogin("123456");
        options.findViewById(R.id.logout).performClick();
        Intent login = started(LoginActivity.class);
        assertTrue(site.requests.contains("POST logout"));
        assertFalse(BgTvOnUtils.checkStoredCredentials(RuntimeEnvironment.getApplication()));
        LoginActivity screen = open(LoginActivity.class, login).get();
        // After logout the login screen shows its form instead of logging in with a stored code.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginForm).getVisibility());
    }

    @Test
    public void backClosesOptions() {
        OptionsActivity options = optionsAfterLogin("123456");
        options.findViewById(R.id.back).performClick();
        assertTrue(options.isFinishing());
    }
}
