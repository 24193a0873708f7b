/*
 * Background download service that saves a URL to a file. Each start intent carrying a source URL
 * and a target path is handled in turn on the IntentService worker thread, which fetches the file
 * through DownloadHelper. It reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through
 * local broadcasts that carry the request's own extras. A CANCEL action is caught in
 * onStartCommand on the main thread, before queueing, and ends the running download by setting
 * stopRequested and the current ProgressListener's cancelled flag. The volatile fields pass the
 * current URL, its timestamp and the stop flag between those two threads.
 */
package com.BelbeLor.PandaRadioApp;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by the worker thread for each request and read by onStartCommand to decide whether a
     * cancel targets the running download.
     */
    private volatile String currentUri;
    private volatile long requestTimestamp;
    /**
     * Nothing here clears it, so once set it holds for the rest of this service instance.
     */
    private volatile boolean stopRequested;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download; the main thread flips its cancelled flag to stop the transfer.
     */
    ProgressListener progressListener;

    /**
     * Turns DownloadHelper's callbacks into PROGRESS broadcasts for one request and hands the
     * cancel flag back on each update.
     */
    private final class ProgressListener implements DownloadHelper.ProgressCallback {
        boolean cancelled;
        private long totalBytes;
        private String url;
        private Intent requestIntent;

        ProgressListener(String str, Intent intent) {
            this.url = str;
            this.requestIntent = intent;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            if (!this.cancelled) {
                FileDownloader.this.broadcastProgress(this.requestIntent, this.url, bytesRead, this.totalBytes);
            }
            // Once cancelled, no more progress is broadcast, and the true result is what reaches
            // DownloadHelper.
            return this.cancelled;
        }

        // Report progress every 5% of the total, but at least every 2 MiB
        @Override
        public final int getUpdateThreshold() {
            // For a 100 MiB total, 5% is 5,242,880 bytes, above the 2,097,152 floor; for a 10 MiB
            // total, 5% is 524,288, so the 2 MiB floor applies, as it also does when the total is
            // 0.
            return Math.max((int) (this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long length) {
            this.totalBytes = length;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.currentUri = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI");
        this.requestTimestamp = intent.getLongExtra("com.BelbeLor.PandaRadioApp.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypesList = intent.getStringArrayListExtra("com.BelbeLor.PandaRadioApp.extra.UNACCEPTABLE_MIME_TYPES");
        boolean isOverwrite = intent.getBooleanExtra("com.BelbeLor.PandaRadioApp.extra.OVERWRITE", true);
        // A missing source or target is reported as an error without touching the network.
        if (this.currentUri == null || toPath == null) {
            broadcastError(intent, this.currentUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File downloadedFile = downloadFile(this.currentUri, toPath, acceptHeader, unacceptableMimeTypesList, isOverwrite, intent);
        // A stop takes precedence, so a cancelled download reports CANCELLED even if a file came
        // back; a null file here means an error was already broadcast.
        if (this.stopRequested) {
            broadcastCancelled(intent, this.currentUri);
        } else if (downloadedFile != null) {
            broadcastDownloaded(intent, this.currentUri, downloadedFile.getAbsolutePath());
        }
    }

    @Override
    public void onDestroy() {
        // Lets a download still in progress see the stop when the service is torn down.
        this.stopRequested = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // True only for a non-null intent whose action is CANCEL.
        if (!(intent == null || intent.getAction() == null || !intent.getAction().equals("com.BelbeLor.PandaRadioApp.FileDownloader.action.CANCEL"))) {
            String uri = intent.getStringExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI");
            long timestamp = intent.getLongExtra("com.BelbeLor.PandaRadioApp.extra.TIMESTAMP", 0);
            // A cancel request older than the current download is ignored
            boolean cancelNotOlder;
            // A zero timestamp on either side skips the age check; with a current request at 1000,
            // a cancel stamped 900 is ignored, while 1000 or 1500 is accepted.
            if (timestamp == 0 || this.requestTimestamp == 0 || timestamp >= this.requestTimestamp) {
                cancelNotOlder = true;
            } else {
                cancelNotOlder = false;
            }
            // A null URL cancels whatever is running, an empty URL never matches, and any other
            // URL must equal the current one.
            if (uri == null || (uri.length() > 0 && uri.equals(this.currentUri) && cancelNotOlder)) {
                this.stopRequested = true;
                if (this.progressListener != null) {
                    this.progressListener.cancelled = true;
                }
                broadcastCancelled(intent, this.currentUri);
                stopSelf();
            }
        }
        // The intent is passed on even after a cancel, so IntentService also queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must exist before any intent is handled.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // A directory target gets a file name guessed from the URL; if none is found, the
        // exception is thrown before the try block, so no lock is taken.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }
        // With overwrite off, an existing file counts as downloaded and no request is made.
        if (!overwrite && file.exists()) {
            return file;
        }
        // Keep Wi-Fi awake while downloading (a full Wi-Fi lock)
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the one release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring throws UnsupportedOperationException, the download still goes
                    // ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String absolutePath = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.BelbeLor.PandaRadioApp.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory("android.intent.category.DEFAULT");
            if (requestIntent != null) {
                // Request extras are copied first, so the FROM_URI and TO_PATH put after them
                // replace any values with the same names.
                intent.putExtras(requestIntent.getExtras());
            }
            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", fromUri);
            intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TO_PATH", absolutePath);
            this.localBroadcastManager.sendBroadcast(intent);

            // A copy of the request intent is kept, so later changes to the caller's intent do not
            // reach the progress broadcasts.
            this.progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
            ProgressListener listener = this.progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A rejected content type is raised as a FileNotFoundException, which is an
                // IOException, so it takes the same error path.
                if (unacceptableMimeTypes != null && DownloadHelper.hasUnacceptableType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadHelper.saveToFile(connection, file, listener);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The error is reported here and null returned, so onHandleIntent sends no DOWNLOADED
            // for this request.
            broadcastError(requestIntent, fromUri, e.getMessage());
            return null;
        } finally {
            // Runs on every exit from the try, including the error return.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return file;
    }

    private void broadcastDownloaded(Intent requestIntent, String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.BelbeLor.PandaRadioApp.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", fromUri);
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called from ProgressListener on the worker thread; the total is whatever setTotalBytes last
     * stored.
     */
    private void broadcastProgress(Intent requestIntent, String fromUri, long progress, long total) {
        Intent intent = new Intent();
        intent.setAction("com.BelbeLor.PandaRadioApp.FileDownloader.broadcast.PROGRESS");
        intent.addCategory("android.intent.category.DEFAULT");
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", fromUri);
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.TOTAL_BYTES", total);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(Intent requestIntent, String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.BelbeLor.PandaRadioApp.FileDownloader.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent requestIntent, String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.BelbeLor.PandaRadioApp.FileDownloader.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.FROM_URI", fromUri);
        intent.putExtra("com.BelbeLor.PandaRadioApp.extra.ERROR_MESSAGE", errorMessage);
        this.localBroadcastManager.sendBroadcast(intent);
    }
}
