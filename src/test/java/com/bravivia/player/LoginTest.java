/*
 * Drives the login screen against the stub site and judges each flow by the activity intent
 * started, the toast shown, the credentials stored and the requests that site.requests recorded.
 * Broadcasts cover boot and screen on and off. Typed codes select the stub's answers: 123456 logs
 * in as uid 150, 000000 is refused, 444444 has no coverage. Update tests edit the version object
 * in site.data before login and follow the install intent to the APK written under the cache. The
 * duplicate-session test posts a second login itself and runs CheckSession directly.
 */
package com.bravivia.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import com.bravivia.player.activities.LoginActivity;
import com.bravivia.player.activities.LogoutActivity;
import com.bravivia.player.activities.PlayerActivity;
import com.bravivia.player.activities.runnables.CheckSession;
import com.bravivia.player.utils.BgTvOnUtils;

import android.support.v4.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.StreamSite;

/** Boot, screen on/off, login, stored code, update check, duplicate session. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StubbedTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void bootOpensLogin() {
        // Boot completion by itself must bring up the login screen.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        started(LoginActivity.class);
    }

    @Test
    public void screenOnOpensLoginAndScreenOffLogsOut() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        started(LoginActivity.class);

        typeCode("123456");
        started(PlayerActivity.class);
        // The power manager is first set to report the screen off, so the device state matches the
        // SCREEN_OFF broadcast that follows.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Intent logout = started(LogoutActivity.class);
        // The LOGOUT extra is what makes LogoutActivity post the logout when it is created.
        assertTrue(logout.getBooleanExtra("LOGOUT", false));

        ActivityController<LogoutActivity> controller = open(LogoutActivity.class, logout);
        waitFor("logout posted", () -> site.requests.contains("POST logout"));
        // A resume without the extra posts nothing more.
        LogoutActivity screen = controller.pause().resume().get();
        screen.findViewById(R.id.login).performClick();
        started(LoginActivity.class);
        // Across creation and the later resume, exactly one logout post is made.
        assertEquals(1, site.requests.stream().filter("POST logout"::equals).count());
    }

    @Test
    public void loginKeepsUidAndEmailThenStartsPlayerWithHelp() {
        typeCode("123456");
        Intent player = started(PlayerActivity.class);
        // A fresh login asks the player to show its help, stores the uid, email and code, and
        // fetches the version file for the update check.
        assertTrue(player.getBooleanExtra("showHelp", false));
        assertEquals(150, BgTvOnUtils.getUid());
        assertEquals("ivan@example.com", BgTvOnUtils.getEmail());
        assertTrue(site.requests.contains("GET latestapk-version-2.json"));
        assertEquals("123456", BgTvOnUtils.getCredentials().pass);
    }

    @Test
    public void emptyFieldAsksToFillThemAll() {
        typeCode("");
        // An empty code is caught before any login request is sent.
        assertEquals(string(R.string.fillThemAll), ShadowToast.getTextOfLatestToast());
        assertFalse(site.requests.contains("POST login_b"));
    }

    @Test
    public void wrongCodeShowsTheFormAgain() {
        LoginActivity login = typeCode("000000");
        // A refused code shows the error toast and then brings the form back for another try.
        waitForToast(string(R.string.errorLoggingIn));
        waitFor("form", () -> login.findViewById(R.id.loginForm).getVisibility() == View.VISIBLE);
    }

    @Test
    public void codeWithoutCoverageShowsNoCoverage() {
        LoginActivity login = typeCode("444444");
        waitFor("noCoverage", () -> login.findViewById(R.id.noCoverage).getVisibility() == View.VISIBLE);
        // The button opens the site through a browser view intent.
        login.findViewById(R.id.toTheSite).performClick();
        Intent site = started("browser", i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(Uri.parse(StreamSite.SITE), site.getData());
    }

    @Test
    public void serverDownOffersRetryAndSettings() throws Exception {
        // With the site stopped the login fails; restarting it in finally keeps the server up for
        // the retry below, and also when the wait fails.
        site.stop();
        LoginActivity login;
        try {
            login = typeCode("123456");
            waitFor("tryAgain", () -> login.findViewById(R.id.tryAgain).getVisibility() == View.VISIBLE);
        } finally {
            site.start();
        }
        login.findViewById(R.id.gotoSettings).performClick();
        started("settings", i -> Settings.ACTION_SETTINGS.equals(i.getAction()));
        // With the site back, retry logs in and starts the player.
        login.findViewById(R.id.doLoginRetry).performClick();
        started(PlayerActivity.class);
    }

    @Test
    public void storedCodeLogsInWithoutTheForm() {
        typeCode("123456");
        started(PlayerActivity.class);
        // A second login screen opened without an intent uses the stored code: the form stays GONE
        // and a second login_b post is made.
        LoginActivity next = open(LoginActivity.class, null).get();
        assertEquals(View.GONE, next.findViewById(R.id.loginForm).getVisibility());
        started(PlayerActivity.class);
        assertEquals(2, site.requests.stream().filter("POST login_b"::equals).count());
    }

    private void assertInstalls(String apk) throws Exception {
        // FileProvider keeps the paths of the first test's cache dir; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Intent install = started("install", i -> Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction()));
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.bravivia.player.fileprovider", install.getData().getAuthority());
        // The content URI's last segment names the file under cache/apk, whose bytes must equal
        // the APK that the stub serves under that name.
        File written = new File(new File(app.getCacheDir(), "apk"), install.getData().getLastPathSegment());
        assertArrayEquals(StreamSite.apk(apk), Files.readAllBytes(written.toPath()));
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        site.data.getJSONObject("version").getJSONObject("bgtvon").put("version", "1.3.0").put("name", "bgtvon-1.3.0.apk");
        typeCode("123456");
        assertInstalls("bgtvon-1.3.0.apk");
    }

    @Test
    public void updateTargetedAtThisUidIsInstalled() throws Exception {
        // The targeted key lists uid ranges and single uids; uid 150 falls in 100-200, so this box
        // is offered 1.2.4.
        site.data.getJSONObject("version").getJSONObject("bgtvon").put("targeted",
                new JSONObject().put("100-200,305", new JSONObject().put("version", "1.2.4").put("name", "bgtvon-1.2.4.apk")));
        typeCode("123456");
        assertInstalls("bgtvon-1.2.4.apk");
    }

    @Test
    public void updateThatCannotBeFetchedOrWrittenStillStartsThePlayer() throws Exception {
        // With a .zip name the update cannot be fetched, yet the player still starts.
        JSONObject latest = site.data.getJSONObject("version").getJSONObject("bgtvon").put("version", "1.3.0").put("name", "bgtvon-1.3.0.zip");
        typeCode("123456");
        started(PlayerActivity.class);

        latest.put("name", "bgtvon-1.3.0.apk");
        // A plain file at cache/apk takes the place of the folder the APK is written into, so
        // saving fails and the toast names 1.3.0.
        assertTrue(new File(app.getCacheDir(), "apk").createNewFile());
        open(LoginActivity.class, null);
        waitForToast(string(R.string.faileToUpgradeTo, "1.3.0"));
        started(PlayerActivity.class);
    }

    @Test
    public void olderVersionStartsThePlayer() throws Exception {
        // An older server version leads straight to the player.
        site.data.getJSONObject("version").getJSONObject("bgtvon").put("version", "1.1.9");
        typeCode("123456");
        started(PlayerActivity.class);
    }

    @Test
    public void missingVersionInfoIsToldThenPlayerStarts() throws Exception {
        // Without a name, and later without the whole version object, the check reports no version
        // information and still goes on to the player.
        site.data.getJSONObject("version").getJSONObject("bgtvon").remove("name");
        typeCode("123456");
        started(PlayerActivity.class);
        assertEquals(string(R.string.noversionInformation), ShadowToast.getTextOfLatestToast());

        site.data.remove("version");
        open(LoginActivity.class, null);
        started(PlayerActivity.class);
        assertEquals(string(R.string.noversionInformation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginOnAnotherBoxEndsThisSession() throws Exception {
        PlayerActivity player = loginAndPlay("123456");
        // Redirects are not followed, so the 302 answer to this second login is seen as such.
        HttpURLConnection other = (HttpURLConnection) new URL(StreamSite.SITE + "login_b").openConnection();
        other.setInstanceFollowRedirects(false);
        other.setDoOutput(true);
        other.getOutputStream().write("code=123456".getBytes());
        assertEquals(302, other.getResponseCode());

        // Run directly, CheckSession finds the session taken over, goes back to login with
        // showWarning set and clears the stored code.
        new CheckSession(player).run();
        Intent warning = started(LoginActivity.class);
        assertTrue(warning.getBooleanExtra("showWarning", false));
        assertFalse(BgTvOnUtils.checkStoredCredentials(app));

        LoginActivity login = open(LoginActivity.class, warning).get();
        // The duplicate-session panel shows first; continuing leads to the form.
        assertEquals(View.VISIBLE, login.findViewById(R.id.duplicateSession).getVisibility());
        login.findViewById(R.id.continueToLogin).performClick();
        waitFor("form", () -> login.findViewById(R.id.loginForm).getVisibility() == View.VISIBLE);
    }
}
