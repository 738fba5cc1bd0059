/*
 * Runs the device login screen: it waits for network, posts the stored access code, and on success
 * checks a JSON version file before opening PlayerActivity or installing a newer APK. onResume
 * picks the start state, either auto-login from stored credentials or one of four panels (login
 * form, duplicate-session warning, retry, no coverage). The network wait runs on the single-thread
 * timer, then hands back to the UI thread for the login request. Only a 302 reply counts as a
 * successful login. The version check then leads to either startApp or the updateTo download and
 * install chain, and every failure along that chain ends in startApp.
 */
package com.bravivia.player.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivia.player.PlayerApp;
import com.bravivia.player.R;
import com.bravivia.player.components.JsonResponseHandler;
import com.bravivia.player.components.NoopHttpResponseHandler;
import com.bravivia.player.utils.BgTvOnUtils;
import com.bravivia.player.utils.HttpUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BgTvOnBaseActivity {

    /**
     * Set by showView: true only when the login form was the last panel shown. startApp passes it
     * to PlayerActivity as the "showHelp" extra.
     */
    private boolean showHelp;

    /**
     * Single worker thread, so repeated doLogin calls queue and run one after another rather than
     * in parallel. It is shut down in onDestroy.
     */
    private ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and up events of BACK are consumed, so the back key can never leave this
        // screen. All other keys go through normal dispatch.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK ? true : super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.shutdown();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An "EXIT" extra closes the activity at once, without building the UI or attempting a
        // login.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        } else {
            // The layout is inflated again on every resume, so panel visibility and typed text
            // start fresh each time.
            setContentView(R.layout.login);

            BgTvOnUtils.showCenteredToast(this, R.string.tryingInternet);

            TextView password = (TextView) findViewById(R.id.pass);
            password.setInputType(InputType.TYPE_NULL);
            password.requestFocus();

            password.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Once the typed code reaches the configured digit count, focus jumps to the
                    // login button, so a single confirm press submits it.
                    if (s.length() == LoginActivity.this.getResources().getInteger(R.integer.numberOfDigitsInCode)) {
                        Button loginButton = (Button) findViewById(R.id.loginButton);
                        loginButton.requestFocus();
                    }

                }
            });

            // With saved credentials the form is skipped and login starts at once. Otherwise the
            // duplicate-session warning is shown only when "showWarning" is true, and the form in
            // every other case.
            if (BgTvOnUtils.checkStoredCredentials(this)) {
                doLogin();
            } else {

                if (getIntent().hasExtra("showWarning") && getIntent().getBooleanExtra("showWarning", false)) {
                    showView(R.id.duplicateSession);
                } else {
                    showView(R.id.loginForm);
                }
            }
        }


    }

    /**
     * Click handler for the login button. Blank or whitespace-only fields show a toast. Otherwise
     * the credentials are stored first, because performNetworkLogin reads them back from
     * BgTvOnUtils rather than from the fields.
     */
    public void login(View view) {

        String user = ((EditText) findViewById(R.id.user)).getText().toString();
        String pass = ((EditText) findViewById(R.id.pass)).getText().toString();

        if (StringUtils.isBlank(user) || StringUtils.isBlank(pass)) {
            String msg = getResources().getString(R.string.fillThemAll);
            showCenteredToast(msg);
        } else {

            boolean saved = BgTvOnUtils.saveCredentials(this, user, pass);

            if (saved) {
                doLogin();
            } else {
                showCenteredToast(R.string.error);
            }
        }

    }

    /**
     * Must be called on the UI thread, since it hides the panels directly. The background task
     * polls for network up to 7 times with a 3 s pause, so it waits at most about 21 s. It then
     * attempts the login whether or not a network appeared, and that attempt runs back on the UI
     * thread.
     */
    private void doLogin() {

        hideAllViews();

        timer.execute(new Runnable() {

            @Override
            public void run() {

                int count = 0;

                while (count < 7) {
                    if (!PlayerApp.isNetworkAvailable(LoginActivity.this)) {
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showCenteredToast(R.string.tryingInternet);
                            }
                        });
                        try {
                            Thread.sleep(3000);
                        } catch (Exception e) {
                        }
                        count++;
                    } else {
                        break;
                    }
                }

                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCenteredToast(R.string.loggingIn);
                        performNetworkLogin();
                    }
                });


            }
        });
    }

    /**
     * Sends only the stored pass, as "code". A plain success status is treated as a failed login.
     * Outcomes are sorted by status code in onFailure.
     */
    protected void performNetworkLogin() {

        HashMap<String, String> loginParams = new HashMap<>();
        loginParams.put("code", BgTvOnUtils.getCredentials().pass);

        HttpUtils.post(
                "login_b",
                new RequestParams(loginParams),
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        showCenteredToast(LoginActivity.this.getResources().getString(R.string.errorLoggingIn));
                        showView(R.id.loginForm);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        // Status 0 (no HTTP status) is reported as a network problem. 403 and 404
                        // show the no-coverage panel. 302 is the success case. Any other status
                        // rechecks connectivity to choose between the login form and the retry
                        // panel.
                        if (statusCode == 0) {
                            showCenteredToast(R.string.noNetTryAgain);
                            showView(R.id.tryAgain);
                        } else if (statusCode == HttpStatus.SC_FORBIDDEN || statusCode == HttpStatus.SC_NOT_FOUND) {
                            showView(R.id.noCoverage);
                        } else if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                            // Successfully logged in
                            int uid = -1;
                            String email = "";

                            // The Location header is expected to hold "<uid> <email>" separated by
                            // one space. For example "42 x" gives uid 42 and email "x". Any other
                            // shape leaves uid -1 and email empty, an unparsable uid becomes -1,
                            // and a later Location header overwrites an earlier one.
                            for (Header h : headers) {
                                if ("Location".equals(h.getName())) {
                                    String[] uidAndEmail = h.getValue().split(" ");
                                    if (uidAndEmail.length == 2) {
                                        uid = NumberUtils.toInt(uidAndEmail[0], -1);
                                        email = uidAndEmail[1];
                                    }
                                }
                            }

                            BgTvOnUtils.setUid(uid);
                            BgTvOnUtils.setEmail(email);

                            startCheckForUpdate();
                        } else {
                            if (PlayerApp.isNetworkAvailable(LoginActivity.this)) {
                                showCenteredToast(R.string.errorLoggingIn);
                                showView(R.id.loginForm);
                            } else {
                                showCenteredToast(R.string.noNetTryAgain);
                                showView(R.id.tryAgain);
                            }

                        }

                    }
                }
        );
    }

    /**
     * Updates showHelp on the calling thread, then posts the panel switch to the UI thread. Hiding
     * everything first leaves exactly one of the four panels visible.
     */
    private void showView(final int viewId) {

        showHelp = R.id.loginForm == viewId;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideAllViews();
                findViewById(viewId).setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideAllViews() {
        findViewById(R.id.loginForm).setVisibility(View.GONE);
        findViewById(R.id.duplicateSession).setVisibility(View.GONE);
        findViewById(R.id.tryAgain).setVisibility(View.GONE);
        findViewById(R.id.noCoverage).setVisibility(View.GONE);
    }

    /**
     * Fetches the version JSON. The object named by the appVersionInfoObjectName string must hold
     * "version" and "name". A missing field is routed through onFailure, so the app still starts
     * with a "no version information" toast.
     */
    private void startCheckForUpdate() {


        showVersionToast();

        HttpUtils.get("latestapk-version-2.json",
                new RequestParams(),
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        String objectName = LoginActivity.this.getResources().getString(R.string.appVersionInfoObjectName);
                        JSONObject versionData;
                        String version;
                        String appFileName;

                        try {
                            versionData = response.getJSONObject(objectName);
                            version = versionData.getString("version");
                            appFileName = versionData.getString("name");
                        } catch (JSONException e) {
                            Log.e("bgtv-on", "Unable to obtain update info");
                            onFailure(statusCode, headers, (String) null, e);
                            return;
                        }

                        // Installed version, compared against the latest one
                        String currentVersion = LoginActivity.this.getResources().getString(R.string.version);
                        Pair<String, String> updateData = isNewer(appFileName, version, currentVersion, versionData);

                        if (updateData != null) {
                            updateTo(updateData.first, updateData.second);
                        } else {
                            startApp();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.e("bgtv-on", "Unable to obtain update info: " + throwable.getMessage());

                        // Show some error about not having version info
                        showCenteredToast(R.string.noversionInformation);
                        startApp();
                    }
                });
    }

    private void showVersionToast() {
        String verStr = getResources().getText(R.string.versionLabel) +
                " " + getResources().getText(R.string.version);
        showCenteredToast(verStr);
    }

    /**
     * The clear-task and new-task flags start PlayerActivity as the only activity in a fresh task,
     * which removes this login screen from the back stack.
     */
    private void startApp() {

        Intent intent = new Intent(this, PlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("showHelp", showHelp);
        startActivity(intent);

    }

    /**
     * Returns a (file name, version) pair to install, or null to start normally. Both versions
     * must fully match digits.digits.digits, e.g. "1.4.0"; "1.4" or "1.4.0-beta" logs and returns
     * null. A general update wins; only when it is not newer are the uid-targeted entries
     * consulted.
     */
    private Pair<String, String> isNewer(String appFileName, String version, String currentVersion, JSONObject versionData) {
        Pair<String, String> res = null;
        String verPattern = "\\d+\\.\\d+\\.\\d+";


        if (!version.matches(verPattern) || !currentVersion.matches(verPattern)) {
            Log.e("bgtv-on", "Pattern: " + version + " and " + currentVersion);
        } else {


            if (isNewerVersion(version, currentVersion)) {
                res = new Pair<>(appFileName, version);
            } else {
                res = checkForTargetedUpdate(versionData, currentVersion);
            }
        }

        return res;
    }

    /**
     * Compares the three parts numerically from left to right, and the first differing part
     * decides. For example, 1.10.0 against 1.9.5 gives 10 > 9, so true. Equal versions give false.
     * Both strings need at least three dot-separated parts.
     */
    private boolean isNewerVersion(String version, String currentVersion) {

        String[] v1 = version.split("\\.");
        String[] v2 = currentVersion.split("\\.");

        for (int i = 0; i < 3; ++i) {
            int n1 = Integer.parseInt(v1[i]);
            int n2 = Integer.parseInt(v2[i]);

            if (n1 != n2) {
                return n1 > n2;
            }
        }

        return false;
    }

    /**
     * Reads "targeted", an object whose keys are uid ranges, each mapped to its own version and
     * name. A missing "targeted" object or any parse error ends up in the catch and yields null.
     */
    private Pair<String, String> checkForTargetedUpdate(JSONObject versionData, String currentVersion) {
        Pair<String, String> ret = null;
        try {

            JSONObject targetedData = versionData.getJSONObject("targeted");

            if (targetedData != null) {
                Iterator<String> keys = targetedData.keys();
                int uid = BgTvOnUtils.getUid();

                while (keys.hasNext()) {
                    String key = keys.next();

                    List<Pair<Integer, Integer>> parsed = parseRange(key);

                    // One key with no valid range stops the whole search with null; later keys are
                    // not examined.
                    if (parsed == null)
                        return null;

                    for (int i = 0; i < parsed.size(); ++i) {
                        Pair<Integer, Integer> fromTo = parsed.get(i);
                        // Ranges are inclusive. The first range holding the uid decides the
                        // result, even when its entry is not newer. Because '-' is the range
                        // separator, no range can contain a negative number, so a uid of -1 from
                        // an unparsed login never matches.
                        if (uid >= fromTo.first && uid <= fromTo.second) {
                            // An update is targeted just for us!
                            JSONObject valueForMyRange = targetedData.getJSONObject(key);

                            String version = valueForMyRange.getString("version");
                            String name = valueForMyRange.getString("name");

                            // A targeted update is accepted only when it is strictly newer than
                            // the installed version and its name ends in ".apk"; otherwise the
                            // result is null.
                            if (isNewerVersion(version, currentVersion) && name != null && name.endsWith(".apk")) {
                                return new Pair<>(name, version);
                            } else {
                                return null;
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Parses keys such as "1-10,15,x" into [(1,10),(15,15)]. Pieces that are not one integer or
     * two integers joined by '-' are silently dropped, including ones with spaces, like " 15".
     * Returns null instead of an empty list.
     */
    private List<Pair<Integer, Integer>> parseRange(String key) {
        String[] ranges = key.split(",");

        List<Pair<Integer, Integer>> res = new LinkedList<>();

        for (String s : ranges) {
            String[] fromTo = s.split("-");

            if (fromTo.length == 1) {
                try {
                    int first = Integer.parseInt(fromTo[0]);

                    res.add(new Pair<>(first, first));
                } catch (Exception e) {

                }
            } else if (fromTo.length == 2) {
                try {
                    int first = Integer.parseInt(fromTo[0]);
                    int second = Integer.parseInt(fromTo[1]);

                    res.add(new Pair<>(first, second));
                } catch (Exception e) {

                }
            }
        }

        if (res.size() == 0) {
            res = null;
        }

        return res;
    }

    /**
     * Downloads the APK named by appFileName and installs it on the UI thread. A download or
     * install error falls back to startApp, so the app still opens on the current version.
     */
    private void updateTo(String appFileName, String version) {


        showUpgradeToast(version);

        HttpUtils.get(appFileName, new RequestParams(), new NoopHttpResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final byte[] responseBody) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                doInstall_gt23(responseBody, version);
                            } else {
                                doInstall_lte23(responseBody, version);
                            }

                        } catch (Exception e) {
                            String msg = getResources().getString(R.string.faileToUpgradeTo, version);
                            showCenteredToast(msg);
                            startApp();
                        }

                    }
                });

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("bgtv-on", "Error downloading new version.");
                Log.e("bgtv-on", "Status: " + statusCode + " Message: " + error.getMessage());
                startApp();
            }
        });
    }

    /**
     * Finds the file name of the installed APK from the package's sourceDir, so the download is
     * saved under the same name. It also shows the upgrade toast again.
     */
    private String getApkName(String version) throws PackageManager.NameNotFoundException {
        PackageInfo pi;
        pi = getPackageManager().getPackageInfo("com.bravivia.player", PackageManager.GET_META_DATA);
        ApplicationInfo applicationInfo = pi.applicationInfo;
        Log.i("bgtv-on", applicationInfo.toString());
        File apkFile = new File(applicationInfo.sourceDir);
        String apkName = apkFile.getName();

        showUpgradeToast(version);
        return apkName;
    }

    private void showUpgradeToast(String version) {
        String msg = getResources().getString(R.string.upgrading, version);
        showCenteredToast(msg);
    }

    private void doInstall_lte23(byte[] responseBody, String version)
            throws PackageManager.NameNotFoundException, IOException
    {
        String apkName = getApkName(version);

        File parentDir = new File(getExternalCacheDir(), "apk");
        File output = writeFile(responseBody, parentDir, apkName);

        Intent i = new Intent();

        i.setDataAndType(Uri.fromFile(output), "application/vnd.android.package-archive");

        upgrade(i, version);
    }

    private void doInstall_gt23(byte[] responseBody, String version)
            throws PackageManager.NameNotFoundException, IOException
    {
        String apkName = getApkName(version);

        File parentDir = new File(getCacheDir(), "apk");
        File output = writeFile(responseBody, parentDir, apkName);

        Intent i = new Intent();
        // This authority must match the FileProvider declared for the app, and its paths must
        // cover the "apk" folder in the cache directory, or getUriForFile throws. That exception
        // is caught in updateTo.
        String domain = "com.bravivia.player.fileprovider";
        i.setData(FileProvider.getUriForFile(this, domain, output));

        upgrade(i, version);
    }

    /**
     * commons-io creates any missing parent folders and overwrites an existing file, so an earlier
     * download under the same name is replaced.
     */
    private File writeFile(byte[] responseBody, File parentDir, String apkName) throws IOException {
        File ret = new File(parentDir, apkName);

        FileUtils.writeByteArrayToFile(ret, responseBody);

        return ret;
    }

    /**
     * The read-URI grant lets the package installer open the content URI on newer devices. The
     * activity finishes after launching the installer, so on this path PlayerActivity is not
     * started.
     */
    private void upgrade(Intent i, String version) {
        i.setAction(Intent.ACTION_INSTALL_PACKAGE);
        i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);

        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d("bgtv-on", "About to install new .apk version: " + version);
        startActivity(i);
        finish();
    }

    /**
     * Leaves the duplicate-session panel for the login form, which also sets showHelp.
     */
    public void continueToLogin(View view) {
        showView(R.id.loginForm);
    }

    public void toTheSite(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://streamsite.example/"));
        startActivity(browserIntent);
    }

    /**
     * Handler for the retry panel; it repeats the network wait and the login request.
     */
    public void doLoginRetry(View view) {
        doLogin();
    }

    public void gotoSettings(View view) {
        // A negative request code means no result is delivered back, so this works like a plain
        // start of the system settings screen.
        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), -1);
    }
}
