/*
 * Records this device's logcat output into rolling files and uploads each finished file to an FTP
 * server, switched on and off by a remote JSON list of device uids. One single-thread scheduler
 * runs every periodic task: a remote check after 5 seconds and then hourly, a roll-over check each
 * minute, and an upload check every 6 seconds. All of them share the Model: its state (IDLE,
 * WORKING, STOPPING), the current file and logcat process, and the queue of finished files.
 * Uploads run on their own threads and report back only through each queue entry's status field,
 * which the upload checker reads to retry or remove the file.
 */
package com.bravivia.player.utils;

import android.util.Log;

import com.bravivia.player.PlayerApp;
import com.bravivia.player.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader {
    /**
     * Retries after the first failure, so a file is sent at most four times: the first attempt,
     * then retries at retryCount 0, 1 and 2, and at 3 it is dropped.
     */
    private static final int MAX_RETRIES = 3;

    private enum UploadStatus {
        NOT_STARTED,
        STARTING,
        UPLOADING,
        FINISHED_OK,
        FINISHED_ERROR
    }

    /**
     * STOPPING means capture has ended but finished files are still queued; the upload checker
     * moves to IDLE once the queue is empty.
     */
    private enum State {
        IDLE,
        WORKING,
        STOPPING
    }

    /**
     * Queue entry pairing a finished log path with its upload status and retry count.
     */
    private class FIleUploadStatus {
        public FIleUploadStatus(String fileName) {
            this.fileName = fileName;
        }

        public int retryCount;
        public UploadStatus status = UploadStatus.NOT_STARTED;
        public String fileName;
    }

    /**
     * State read and written by the scheduler thread, the upload threads and the HTTP callback;
     * completeLogs is copy-on-write so stopCurrentFile can append while the checker reads and
     * removes by index.
     */
    private class Model {
        public State state = State.IDLE;
        public long currentFileSize;
        public String currentFileLog;
        public Process currentProcess;
        public List<FIleUploadStatus> completeLogs = new CopyOnWriteArrayList<FIleUploadStatus>();
        public String server;
        public long logStartTime;
    }

    private class UploadRunnable implements Runnable {
        private FIleUploadStatus target;

        /**
         * STARTING is set here, before the thread runs, so a checker pass that comes before run()
         * matches no branch and starts no second upload for the entry.
         */
        public UploadRunnable(FIleUploadStatus newTarget) {
            target = newTarget;
            target.status = UploadStatus.STARTING;
        }

        @Override
        public void run() {
            target.status = UploadStatus.UPLOADING;
            try {
                Log.i(TAG.TAG, "Starting upload for [" + target.fileName + "].");
                doUpload(target.fileName);
                target.status = UploadStatus.FINISHED_OK;
                Log.i(TAG.TAG, "Uploaded [" + target.fileName + "] successfully.");
            } catch (Exception e) {
                target.status = UploadStatus.FINISHED_ERROR;
                Log.e(TAG.TAG, "Error uploading [" + target.fileName + "]", e);
            }
        }
    }

    /**
     * Starts a new log file once the current one exceeds 10 MB or 5 minutes of logging.
     */
    private class RollOverRunnable implements Runnable {
        @Override
        public void run() {
            // Rolls over on size or age, e.g. a 2 MB file started 301 seconds ago exceeds the
            // 300-second limit and is replaced.
            if (model.state == State.WORKING) {
                model.currentFileSize = new File(model.currentFileLog).length();
                long logDuration = (System.currentTimeMillis() - model.logStartTime) / 1000;
                if (model.currentFileSize > 10000000 || logDuration > 300) {
                    // Queues the full file for upload, then opens its replacement.
                    stopCurrentFile();
                    startNewFile();
                } else {
                    Log.i(TAG.TAG, "Current file: " + model.currentFileLog + " size: " + model.currentFileSize + " logging for: " + logDuration + " sec.");
                }
            } else {
                Log.i(TAG.TAG, "Current state is: " + model.state);
            }
        }
    }

    private class UploadCheckerRunnable implements Runnable {
        @Override
        public void run() {
            List<FIleUploadStatus> completeLogs = model.completeLogs;
            // Checked before the loop, so an entry removed in this pass leads to IDLE only on the
            // next pass, 6 seconds later.
            if (completeLogs.size() == 0 && model.state == State.STOPPING) {
                model.state = State.IDLE;
            }
            // Walks backwards so that removing index i in endAttempt doesn't shift the entries not
            // yet visited.
            for (int i = completeLogs.size() - 1; i >= 0; i--) {
                FIleUploadStatus s = completeLogs.get(i);
                if (s.status == UploadStatus.NOT_STARTED) {
                    new Thread(new UploadRunnable(s)).start();
                } else if (s.status == UploadStatus.FINISHED_OK) {
                    endAttempt(completeLogs, i, s);
                } else if (s.status == UploadStatus.FINISHED_ERROR) {
                    // Entries in STARTING or UPLOADING match no branch, so an entry never has two
                    // upload threads.
                    if (s.retryCount < MAX_RETRIES) {
                        Log.e(TAG.TAG, "Failed to upload [" + s.fileName + "]. Retrying...");
                        s.retryCount++;
                        new Thread(new UploadRunnable(s)).start();
                    } else {
                        Log.e(TAG.TAG, "Failed to upload [" + s.fileName + "] after " + MAX_RETRIES + " attempts. Giving. up.");
                        endAttempt(completeLogs, i, s);
                    }
                }
            }
        }

        /**
         * Removes the entry and deletes its file after a success or after retries run out; a
         * failed delete is only logged, and the file stays on disk.
         */
        private void endAttempt(List<FIleUploadStatus> completeLogs, int i, FIleUploadStatus s) {
            completeLogs.remove(i);
            File file = new File(s.fileName);
            if (!file.delete()) {
                Log.e(TAG.TAG, "Unable to delete [" + s.fileName + "]");
            } else {
                Log.i(TAG.TAG, "Deleted log file [" + s.fileName + "].");
            }
            Log.i(TAG.TAG, "Finished [" + s.fileName + "] with status [" + s.status + "].");
        }
    }

    /**
     * Created eagerly; constructing it schedules all the periodic tasks.
     */
    private static LogUploader instance = new LogUploader();
    private Model model;
    /**
     * One thread, so the scheduled tasks run one at a time and never overlap each other.
     */
    private ScheduledExecutorService taskExecutor = new ScheduledThreadPoolExecutor(1);

    public static LogUploader getInstance() {
        return instance;
    }

    private LogUploader() {
        this.model = new Model();
        // First remote check 5 seconds after creation; the hourly repeat below starts after one
        // hour.
        taskExecutor.schedule(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                checkForUploadStart();
                return null;
            }
        }, 5, TimeUnit.SECONDS);

        taskExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkForUploadStart();
            }
        }, 1, 1, TimeUnit.HOURS);
        // Roll-over every minute and upload checks every 6 seconds, both starting at once.
        taskExecutor.scheduleAtFixedRate(new RollOverRunnable(), 0, 1, TimeUnit.MINUTES);
        taskExecutor.scheduleAtFixedRate(new UploadCheckerRunnable(), 0, 6, TimeUnit.SECONDS);
    }

    /**
     * Needs model.server, which only checkForUploadStart sets, and takes the port from an app
     * resource. It stores the file under its base name in passive binary mode. Any refusal throws,
     * so UploadRunnable marks FINISHED_ERROR, and finally closes the connection and the stream
     * either way.
     */
    private void doUpload(String fileName) throws Exception {
        FTPClient ftpClient = null;
        FileInputStream fis = null;
        try {
            ftpClient = new FTPClient();
            InetAddress byName = InetAddress.getByName(model.server);
            int ftpServerDebugPort = PlayerApp.getContext().getResources().getInteger(R.integer.ftpServerDebugPort);
            ftpClient.connect(byName, ftpServerDebugPort);
            // login returns false instead of throwing, so it becomes an exception carrying the
            // server's reply.
            if (!ftpClient.login("debug", "FTP_PASSWORD_PLACEHOLDER")) {
                throw new IOException("FTP login refused: " + ftpClient.getReplyString());
            }
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            String shortName = (new File(fileName)).getName();
            fis = new FileInputStream(fileName);
            if (!ftpClient.storeFile(shortName, fis)) {
                throw new IOException("FTP upload refused: " + ftpClient.getReplyString());
            }
        } finally {
            if (ftpClient != null) {
                ftpClient.disconnect();
            }
            BgTvOnUtils.close(fis);
        }
    }

    /**
     * Writes a small temporary file into the logs directory and uploads it directly, outside the
     * queue; the file is not added to completeLogs.
     */
    private void testUpload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File outputFile = File.createTempFile("box_log_", ".log", logsDir());
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    fos.write("Test na patkata glavata!\n".getBytes());
                    fos.close();
                    doUpload(outputFile.getAbsolutePath());
                    Log.i(TAG.TAG, "Test upload successful.");
                } catch (Exception e) {
                    Log.e(TAG.TAG, "Error test upload.", e);
                }
            }
        }).start();
    }

    /**
     * The response needs a "server" string and a "uids" array. If parsing fails, the state is left
     * as it was, though "server" is already stored when only "uids" is missing.
     */
    private void checkForUploadStart() {
        AsyncHttpClient client = HttpUtils.getClient();
        HttpUtils.get(client, Urls.BOX_DEBUG, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG.TAG, "Received: " + response.toString());
                JSONArray uids;
                try {
                    model.server = response.getString("server");
                    uids = response.getJSONArray("uids");
                } catch (JSONException e) {
                    Log.e(TAG.TAG, "Error parsing json.", e);
                    return;
                }

                Set<Integer> set;
                set = new HashSet<>();
                // Entries that aren't integers are logged and skipped; the rest still count.
                for(int i = 0; i <uids.length(); i++) {
                    try {
                        set.add(uids.getInt(i));
                    } catch(Exception e) {
                        Log.e(TAG.TAG, "Error reading data for debug.", e);
                    }
                }
                // A listed uid starts a fresh capture from IDLE, or from STOPPING opens a new file
                // without cleaning the directory, so queued files survive. An unlisted uid stops
                // capture only if WORKING.
                if(set.contains(BgTvOnUtils.getUid())) {
                    if(model.state == State.IDLE) {
                        start();
                    } else if(model.state == State.STOPPING) {
                        startNewFile();
                    }
                } else {
                    if(model.state == State.WORKING) {
                        stop();
                    }
                }
            }
        });
    }

    /**
     * Kills logcat and queues the file it wrote; used both for roll-over and for stop.
     */
    private void stopCurrentFile() {
        if (model.currentProcess != null) {
            model.currentProcess.destroy();
            model.currentProcess = null;
        }
        if (model.currentFileLog != null) {
            model.completeLogs.add(new FIleUploadStatus(model.currentFileLog));
            model.currentFileLog = null;
        }
        model.currentFileSize = 0;
        model.logStartTime = 0;
    }

    /**
     * Goes straight to IDLE when nothing is queued, otherwise waits in STOPPING until the checker
     * drains the queue.
     */
    private void stop() {
        stopCurrentFile();
        if(model.completeLogs.size() == 0) {
            model.state = State.IDLE;
        } else {
            model.state = State.STOPPING;
        }
    }

    /**
     * Empties the logs directory first, so files left from earlier runs are deleted without
     * upload. If the directory can't be created it returns, but a failed clean still goes on to
     * start a file.
     */
    public void start() {
        try {
            File dir = logsDir();
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.e(TAG.TAG, "Unable to create logs dir.");
                    return;
                }
            }
            FileUtils.cleanDirectory(dir);
        } catch (IOException e) {
            Log.e(TAG.TAG, "Unable to clean directory.", e);
        }
        startNewFile();
    }

    private void startNewFile() {
        File outputFile;
        try {
            // createTempFile adds a unique part between the uid prefix and ".log"; if it fails,
            // state and the current file are left unchanged.
            outputFile = File.createTempFile("box_log_" + BgTvOnUtils.getUid() + "_", ".log", logsDir());
            Log.i(TAG.TAG, "Starting new file [" + outputFile.getAbsolutePath() + "]");
        } catch (IOException e) {
            Log.e(TAG.TAG, "Failed to create temporary log file.");
            return;
        }
        model.state = State.WORKING;
        model.currentFileLog = outputFile.getAbsolutePath();
        model.currentProcess = logToFile(outputFile);
        // The roll-over age is measured from here.
        model.logStartTime = System.currentTimeMillis();
    }

    private Process logToFile(File outputFile) {
        Process process = null;
        try {
            Log.e(TAG.TAG, "Outputting log to: [" + outputFile.getAbsolutePath() + "]");
            // logcat writes straight to the file; -v threadtime adds date, time and thread ids,
            // and *:D keeps Debug priority and above for all tags. Returns null if exec fails.
            process = Runtime.getRuntime().exec("logcat -v threadtime -f " + outputFile.getAbsolutePath() + " *:D ");
            Log.i(TAG.TAG, "Log started [" + outputFile.getAbsolutePath() + "]");
        } catch (Exception e) {
            Log.e(TAG.TAG, "Error creating log process.", e);
        }
        return process;
    }

    private File logsDir() {
        // Subfolder of the app's external cache directory; start() creates it when missing.
        return new File(PlayerApp.getContext().getExternalCacheDir(), "/logs/");
    }

}
