/*
 * Runs queued downloads on the IntentService worker thread. Each start intent names a source URI
 * and a destination, and downloadToFile connects over HTTP, rejects unwanted content types and
 * saves the body under a WiFi lock. Listeners learn the outcome through started, finished,
 * cancelled or error broadcasts, each carrying the source URI. Cancel intents are intercepted in
 * onStartCommand on the main thread, which sets the shared volatile cancelled flag and the current
 * DownloadTask's flag so the worker sees the request. sourceUri is also shared: the worker sets it
 * for each download, and the cancel path compares against it.
 */
package com.velberio.thatma.wakhtafaa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Simple file-download service
 */
public class FileDownloader extends IntentService {

    /**
     * Written on the main thread by the cancel path and onDestroy, and read on the worker thread
     * after a download returns; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * URI of the download most recently started by onHandleIntent; a cancel carrying a non-empty
     * URI takes effect only when it equals this value.
     */
    private volatile String sourceUri;
    /**
     * Replaced for each download and kept in a field so that cancel and onDestroy can flag the
     * transfer in progress.
     */
    DownloadTask downloadTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (downloadTask != null) {
            downloadTask.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.velberio.thatma.wakhtafaa.FileDownloader.action.CANCEL")) {
                final String uri = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI");
                // a cancel without a URI cancels whatever is currently downloading
                if (uri != null && (uri.length() <= 0 || !uri.equals(sourceUri))) return super.onStartCommand(intent, flags, startId);
                // Reached only with a null URI or one equal to sourceUri; an empty or different
                // URI has already returned above without cancelling.
                cancelled = true;
                if (downloadTask != null) {
                    downloadTask.cancelled = true;
                }
                broadcastCancelled(sourceUri);
                stopSelf();
            }
        }
        // Passing the intent on queues it for onHandleIntent, a cancel included, which is why that
        // method ignores the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued here, it must not be taken for a download.
        if ("com.velberio.thatma.wakhtafaa.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        sourceUri = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI");
        final String destPath = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.velberio.thatma.wakhtafaa.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller passes false.
        final boolean overwrite = intent.getBooleanExtra("com.velberio.thatma.wakhtafaa.extra.OVERWRITE", true);

        if (sourceUri != null && destPath != null) {
            final File file = downloadToFile(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Checked before the result, so a cut-short download reports cancelled even when a
            // file came back; a null file without a cancel means downloadToFile has already
            // broadcast an error.
            if (cancelled) {
                broadcastCancelled(sourceUri);
            }
            else if (file != null) {
                final boolean autoplay = intent.getBooleanExtra("com.velberio.thatma.wakhtafaa.extra.AUTOPLAY", false);
                broadcastFinished(sourceUri, file.getAbsolutePath(), autoplay);
            }
        }
        else {
            // A missing source or destination skips the download entirely, and sourceUri itself
            // may be null in this broadcast.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
        }
    }

    /**
     * Returns the target file, also when it already exists and overwrite is false, in which case
     * nothing is fetched; returns null after an IOException, once the error broadcast has gone
     * out.
     */
    private File downloadToFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite) {
        File destFile = null;
        if (fromUri != null && toPath != null) {
            destFile = new File(toPath);
            if (destFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                destFile = new File(destFile, filename);
            }
            if (overwrite || !destFile.exists()) {
                // obtain WiFi lock to ensure wifi isn't shut off, if wifi is in use
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (lock != null) {
                        // Not reference counted, so the single release in finally frees the lock
                        // however many acquires happened.
                        lock.setReferenceCounted(false);
                        try {
                            // If acquire is unsupported, the exception is only logged and the
                            // download goes on without the lock.
                            lock.acquire();
                        } catch (UnsupportedOperationException uoe) {
                            uoe.printStackTrace();
                        }
                    }
                    // Sent before the connection opens, so listeners may receive started followed
                    // by error.
                    broadcastStarted(fromUri, destFile.getAbsolutePath());
                    downloadTask = new DownloadTask(this, fromUri);
                    final HttpURLConnection connection = HttpDownloads.connect(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        if (unacceptableMimeTypes == null || !HttpDownloads.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            HttpDownloads.saveContent(connection, destFile, downloadTask);
                        }
                        else {
                            // FileNotFoundException is an IOException, so this goes through the
                            // catch below and its message reaches the error broadcast.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage());
                    return null;
                }
                finally {
                    // isHeld covers the case where acquire threw, so release runs only on a lock
                    // actually taken.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            }
        }
        return destFile;
    }

    private void broadcastStarted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", fromUri);
        intent.putExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastFinished(final String fromUri, final String toPath, final boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", fromUri);
        intent.putExtra("com.velberio.thatma.wakhtafaa.extra.TO_PATH", toPath);
        intent.putExtra("com.velberio.thatma.wakhtafaa.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(final String fromUri) {
        final Intent intent = new Intent();
        intent.setAction("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", fromUri);
        intent.putExtra("com.velberio.thatma.wakhtafaa.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * Package visible and not called in this class; each broadcast carries bytes received and
     * total size as long extras.
     */
    final void broadcastProgress(final String fromUri, final long bytesReceived, long totalSize) {
        final Intent intent = new Intent();
        intent.setAction("com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velberio.thatma.wakhtafaa.extra.FROM_URI", fromUri);
        intent.putExtra("com.velberio.thatma.wakhtafaa.extra.PROGRESS_BYTES", bytesReceived);
        intent.putExtra("com.velberio.thatma.wakhtafaa.extra.TOTAL_BYTES", totalSize);
        sendBroadcast(intent);
    }
}
