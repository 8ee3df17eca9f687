/*
 * Downloads one URL per queued intent to a file, holding a Wi-Fi lock during the transfer and
 * reporting each stage as a broadcast: DOWNLOADING, PROGRESS, ERROR, CANCELLED or DOWNLOADED.
 * onHandleIntent runs on the worker thread, reads the extras and calls downloadFile, which opens
 * the connection through HttpHelper and copies the body into the file with a DownloadTask. Cancel
 * requests arrive through onStartCommand on the main thread, which sets volatile flags that the
 * worker and the running DownloadTask read. currentUri is shared between the two threads so that a
 * cancel can be matched against the download in progress.
 */
package com.mivorio.dev137436.app239381;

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

public class FileDownloader extends IntentService {

    /**
     * Written by onStartCommand and onDestroy on the main thread and read by the worker after
     * downloadFile returns; volatile makes that write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * URI of the intent the worker most recently started, used by onStartCommand to decide whether
     * a cancel request applies.
     */
    private volatile String currentUri;
    DownloadTask downloadTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null when either
     * argument is null or an IOException occurs, in which case an ERROR broadcast has already been
     * sent.
     */
    private File downloadFile(String from, String toPath, String acceptHeader, Collection unacceptableMimeTypes, boolean overwrite) {

        if (from == null || toPath == null)
            return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            // Derive the file name from the source URL when only a target directory is given.
            String fileName = URLUtil.guessFileName(from, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, fileName);
        }
        // With overwrite false, an existing file is returned without any network access or
        // DOWNLOADING broadcast, and onHandleIntent then reports it as DOWNLOADED.
        if (!overwrite && file.exists())
            return file;

        WifiManager.WifiLock wifiLock = ((WifiManager) this.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block frees the
                    // lock however many acquires happened.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ue) {
                        ue.printStackTrace();
                    }
                }

                String fileName = file.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app239381.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", from);
                intent.putExtra("com.mivorio.dev137436.app239381.extra.TO_PATH", fileName);
                sendBroadcast(intent);

                // Stored in the field before the transfer starts so that a cancel on the main
                // thread can set its flag; the local copy keeps pointing at this instance even if
                // the field is later replaced.
                downloadTask = new DownloadTask(this, from);
                DownloadTask downloadTask = this.downloadTask;
                if (from == null)
                    throw new IllegalArgumentException("spec cannot be null");
                HttpURLConnection urlConnection = null;
                urlConnection = HttpHelper.openConnection(from, acceptHeader, null, 30000, 60000);
                // When openConnection returns null, nothing is copied, yet the file is still
                // returned as a success.
                if (urlConnection != null) {
                    if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(urlConnection, unacceptableMimeTypes))
                        throw new FileNotFoundException("Unacceptable content-type.");

                    HttpHelper.copyToFile(urlConnection, file, downloadTask);
                }
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(from, e.getMessage());
                return null;
            }
        } finally {
            // isHeld guards against releasing a lock whose acquire failed.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return file;
    }

    private void sendCancelledBroadcast(String from) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app239381.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", from);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String from, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app239381.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev137436.app239381.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    final void sendProgressBroadcast(String from, long totalRead, long contentLength) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app239381.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev137436.app239381.extra.PROGRESS_BYTES", totalRead);
        intent.putExtra("com.mivorio.dev137436.app239381.extra.TOTAL_BYTES", contentLength);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so cancellation must act here
        // instead of waiting in the queue behind the running download.
        if (intent != null) {
            boolean isCancelled = false;
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev137436.app239381.FileDownloader.action.CANCEL")) {
                String from = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
                // A null FROM_URI cancels whatever is current, an empty one cancels nothing, and
                // any other value must equal currentUri; for example, a cancel for "a" while "b"
                // downloads is ignored.
                if (from == null || (from.length() > 0 && from.equals(currentUri)))
                    isCancelled = true;
            }
            if (isCancelled) {
                cancelled = true;
                if (downloadTask != null)
                    downloadTask.cancelled = true;
                sendCancelledBroadcast(currentUri);
                stopSelf();
            }
        }
        // Every intent, cancels included, is still queued for onHandleIntent, which skips the
        // cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (downloadTask != null)
            downloadTask.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; its queued copy carries nothing to download.
        if ("com.mivorio.dev137436.app239381.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        currentUri = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app239381.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app239381.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null) {
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // Checked before the result, so a cancelled download reports CANCELLED even if
        // downloadFile returned a file; a null file without cancellation sends nothing more,
        // because the error was already broadcast.
        if (cancelled)
            sendCancelledBroadcast(currentUri);
        else if (file != null) {
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY", false);
            String from = currentUri;
            String absolutePath = file.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.mivorio.dev137436.app239381.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadedIntent.putExtra("com.mivorio.dev137436.app239381.extra.FROM_URI", from);
            downloadedIntent.putExtra("com.mivorio.dev137436.app239381.extra.TO_PATH", absolutePath);
            downloadedIntent.putExtra("com.mivorio.dev137436.app239381.extra.AUTOPLAY", autoplay);
            sendBroadcast(downloadedIntent);
        }
    }
}
