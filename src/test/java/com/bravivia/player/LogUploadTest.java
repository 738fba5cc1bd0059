package com.bravivia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravivia.player.activities.PlayerActivity;
import com.bravivia.player.utils.LogUploader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Debug logs written while box_debug.json lists the uid, rolled over and sent by FTP. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest extends StubbedTest {
    /**
     * A fresh directory per test is the FTP home, so an upload shows up as a file with the log's
     * name in its root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private FtpServer ftp;
    /**
     * Kept as a field so a test can change its permissions and save it again while the server
     * runs.
     */
    private final BaseUser user = new BaseUser();
    private UserManager users;
    /**
     * getInstance gives every test the same uploader, so teardown must bring it back to IDLE
     * before the next test.
     */
    private final LogUploader uploader = LogUploader.getInstance();

    @Before
    public void startFtp() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.ftpServerDebugPort));
        factory.addListener("default", listener.createListener());
        user.setName("debug");
        user.setPassword("FTP_PASSWORD_PLACEHOLDER");
        user.setHomeDirectory(folder.getRoot().getAbsolutePath());
        // Write permission lets the server store uploads; refusedUploadIsKeptAndSentAgain takes it
        // away to make the server refuse them.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users = factory.getUserManager();
        users.save(user);
        ftp = factory.createServer();
        ftp.start();
    }

    /** The uid taken off the list: logging stops, and the uploader goes idle once its files are done. */
    @After
    public void stopLogging() throws Exception {
        site.data.getJSONObject("debug").put("uids", new JSONArray());
        call("checkForUploadStart");
        // Logging has stopped only once currentFileLog is cleared and the state has left WORKING.
        waitFor("stopped", () -> field("currentFileLog") == null && !"WORKING".equals(state()));
        // Rolled-over files may still be queued, so each pass runs one upload check, allows 100 ms
        // for the transfer and ends when the state reads IDLE.
        waitFor("idle", () -> {
            run("UploadCheckerRunnable");
            sleep(100);
            return "IDLE".equals(state());
        });
        ftp.stop();
    }

    private Object model() throws Exception {
        Field model = LogUploader.class.getDeclaredField("model");
        model.setAccessible(true);
        return model.get(uploader);
    }

    /**
     * Reflection failures are rethrown as AssertionError, an unchecked error, so callers and
     * lambdas need no throws clause.
     */
    private Object field(String name) {
        try {
            Field field = model().getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(model());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String state() {
        // String.valueOf turns an unset state into "null", so the equals checks never meet a null.
        return String.valueOf(field("state"));
    }

    private String uploadStatus() {
        // Only the first completed log is read; with an empty list get(0) throws.
        Object upload = ((List<?>) field("completeLogs")).get(0);
        try {
            Field status = upload.getClass().getDeclaredField("status");
            status.setAccessible(true);
            return String.valueOf(status.get(upload));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** One of the uploader's methods, run as its executor runs it: on a thread without a Looper. */
    private void call(String method) throws Exception {
        Method m = LogUploader.class.getDeclaredMethod(method);
        m.setAccessible(true);
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            // get() blocks until the method returns and rethrows its failure wrapped in an
            // ExecutionException; each call gets its own executor, shut down afterwards.
            thread.submit(() -> m.invoke(uploader)).get();
        } finally {
            thread.shutdown();
        }
    }

    /** One of the uploader's own tasks, as its executor runs it. */
    private void run(String task) {
        try {
            // An inner task class is named Outer$Inner, and its constructor takes the enclosing
            // uploader as its only parameter; the task then runs synchronously on the test thread.
            Constructor<?> constructor = Class.forName(LogUploader.class.getName() + "$" + task).getDeclaredConstructor(LogUploader.class);
            constructor.setAccessible(true);
            ((Runnable) constructor.newInstance(uploader)).run();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private File startLogging() throws Exception {
        PlayerActivity player = loginAndPlay("123456");
        site.data.getJSONObject("debug").put("uids", new JSONArray().put(150));
        call("checkForUploadStart");
        waitFor("logging", () -> "WORKING".equals(state()));
        File log = new File((String) field("currentFileLog"));
        // The file must sit in the external cache's logs folder and carry the uid in a
        // box_log_150_*.log name.
        assertEquals(new File(player.getExternalCacheDir(), "logs"), log.getParentFile());
        assertTrue(log.getName(), log.getName().startsWith("box_log_150_") && log.getName().endsWith(".log"));
        waitFor("logcat lines", () -> log.length() > 0);
        return log;
    }

    private void rollOver() throws Exception {
        Field start = model().getClass().getDeclaredField("logStartTime");
        start.setAccessible(true);
        // Moving the start 301 s into the past makes the current file old enough for
        // RollOverRunnable to close it and open a new one.
        start.setLong(model(), System.currentTimeMillis() - 301_000);
        run("RollOverRunnable");
    }

    @Test
    public void listedUidLogsRollsOverAndUploads() throws Exception {
        File log = startLogging();
        rollOver();
        assertTrue(!log.getAbsolutePath().equals(field("currentFileLog")));
        File uploaded = new File(folder.getRoot(), log.getName());
        // The uploader deletes the local file once it is sent, so the file's absence ends the
        // loop.
        waitFor("upload", () -> {
            run("UploadCheckerRunnable");
            sleep(100);
            return !log.exists();
        });
        assertTrue(Files.readString(uploaded.toPath()).contains("bgtv-on: log line 1"));
    }

    @Test
    public void refusedUploadIsKeptAndSentAgain() throws Exception {
        // With no authorities the server refuses the write; the user is saved again after each
        // change.
        user.setAuthorities(Collections.emptyList());
        users.save(user);
        File log = startLogging();
        rollOver();
        run("UploadCheckerRunnable");
        // The refused file stays in completeLogs, marked FINISHED_ERROR, and is sent on a later
        // check once permission returns.
        waitFor("refused", () -> "FINISHED_ERROR".equals(uploadStatus()));

        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        waitFor("upload", () -> {
            run("UploadCheckerRunnable");
            sleep(100);
            return !log.exists();
        });
        assertTrue(new File(folder.getRoot(), log.getName()).exists());
    }

    @Test
    public void failedUploadIsRetriedThenDropped() throws Exception {
        // With no server listening, every attempt fails; the loop ends when the uploader gives up
        // and deletes the file, and nothing reaches the FTP folder.
        ftp.stop();
        File log = startLogging();
        rollOver();
        waitFor("given up", () -> {
            run("UploadCheckerRunnable");
            sleep(100);
            return !log.exists();
        });
        assertEquals(0, folder.getRoot().list().length);
    }
}
