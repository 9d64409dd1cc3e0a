package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.Context;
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

/**
 * IntentService runs onHandleIntent for one request at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. The cancel state and the current request
 * fields are therefore shared between threads.
 */
public class FileDownloader extends IntentService {
    /**
     * The service that downloads files.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The LocalBroadcastManager for sending messages to the app.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Used for reporting download progress.
     */
    ProgressReporter reporter;

    /**
     * Set to true when the download has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The timestamp of the latest download request.
     */
    private volatile long timestamp;

    /**
     * The URI of the latest download request.
     */
    private volatile String downloadUri;

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is destroyed.
     * Marks the current download as cancelled.
     */
    @Override
    public void onDestroy() {
        // Flagging the reporter makes its next onProgress call return true while a transfer is
        // still running on the worker thread.
        this.cancelled = true;
        if (this.reporter!=null) {
            this.reporter.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Handles the download request.
     *
     * @param intent The Intent sent to the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // These fields are stored so that a later CANCEL request can be matched against them. A
        // missing TIMESTAMP gives 0, which any cancel request treats as newer.
        this.downloadUri = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.qualato.Heavy.Metal.Radio.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.qualato.Heavy.Metal.Radio.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra replaces any existing file.
        boolean overwrite = intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.extra.OVERWRITE", true);

        if (this.downloadUri == null || toPath == null) {
            this.sendErrorBroadcast(this.downloadUri, this.getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = this.downloadFile(this.downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel check comes first, so a cancelled request never sends DOWNLOADED, even when a
        // file was returned.
        if (this.cancelled) {
            this.sendCancelledBroadcast(this.downloadUri, intent);
            return;
        }
        // A null file means the IOException path has already sent an ERROR broadcast. An existing
        // file kept because overwrite is false is still reported as DOWNLOADED.
        if (downloadedFile != null) {
            this.sendDownloadCompleteBroadcast(this.downloadUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Called when the service receives a start command.
     * Listens for cancellation actions to cancel the download.
     *
     * @param intent The Intent sent to the service.
     * @param flags Command flags.
     * @param startId Command ID.
     *
     * @return The result of the parent method, or START_NOT_STICKY for a handled cancel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent==null) {
            return super.onStartCommand(null, flags, startId);
        }

        String action = intent.getAction();

        // Any intent that is not a cancel goes to the parent, which queues it for onHandleIntent.
        if (action==null || !action.equals("com.qualato.Heavy.Metal.Radio.FileDownloader.action.CANCEL")) {
            return super.onStartCommand(intent, flags, startId);
        }

        // Don't cancel if the cancel request is older than the current download request.
        String fromUri = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.qualato.Heavy.Metal.Radio.extra.TIMESTAMP", 0L);
        // A zero timestamp on either side counts as newer, and equal timestamps count as newer.
        // For example, a cancel stamped 1000 against a download stamped 1500 is older.
        boolean isNewer = (timestamp==0 || this.timestamp==0 || timestamp>=this.timestamp);
        // A cancel without FROM_URI always cancels. A cancel with FROM_URI must be non-empty, must
        // equal the current URI and must be newer, otherwise it is passed on unhandled.
        if (fromUri!=null && !(fromUri.length()>0 && fromUri.equals(this.downloadUri) && isNewer)) {
            return super.onStartCommand(intent, flags, startId);
        }

        // Both flags are set. The reporter's flag is the one the running transfer sees through
        // onProgress.
        this.cancelled = true;
        if (this.reporter!=null) {
            this.reporter.cancelled = true;
        }
        this.sendCancelledBroadcast(this.downloadUri, intent);
        this.stopSelf();

        return START_NOT_STICKY;
    }

    /**
     * Sends an ERROR broadcast.
     *
     * @param fromUri The URI of the source file.
     * @param errorMessage A description of the error.
     * @param originalIntent The original Intent sent to the service.
     */
    private void sendErrorBroadcast(final String fromUri, final String errorMessage, final Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.qualato.Heavy.Metal.Radio.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent!=null) {
            // The caller's own extras are copied first so that receivers can correlate the
            // broadcast with their request. The keys set below overwrite any with the same name.
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Downloads the file to the destination path and sends events to the app.
     *
     * @param fromUri The URI of the source file.
     * @param toPath The destination file or directory for the downloaded file.
     * @param acceptHeader The Accept header value including any parameters or quality factors.
     * @param unacceptableMimeTypes The collection of blocked MIME types.
     * @param overwrite A flag indicating if existing files should be overwritten
     * @param originalIntent The original Intent sent to the service.
     *
     * @return The downloaded file or null for an error.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent originalIntent) {
        File file = null;
        if (fromUri==null || toPath==null) {
            return file;
        }

        file = new File(toPath);
        // determine file name if target is a directory
        if (file.isDirectory()) {
            // When the destination is a directory, the file name is guessed from the URL alone,
            // with no Content-Disposition header or MIME type.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // don't overwrite existing files
        if (!overwrite && file.exists()){
            return file;
        }

        WifiManager manager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full Wi-Fi lock keeps the radio active during the transfer. It is not reference
        // counted, so one release undoes any number of acquires.
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock!=null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String filePath = file.getAbsolutePath();
            this.sendDownloadingBroadcast(fromUri, filePath, originalIntent);

            // The reporter is kept in a field so that onStartCommand and onDestroy can flag it as
            // cancelled. It gets its own copy of the intent.
            this.reporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            ProgressReporter progressReporter = this.reporter;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null && DownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so a blocked content type goes
                    // through the same error broadcast and null return as a network failure.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadHelper.saveToFile(connection, file, progressReporter);
            }
        }
        catch (IOException e) {
            // Null tells onHandleIntent not to send DOWNLOADED.
            file = null;
            e.printStackTrace();
            this.sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
        }
        finally {
            // isHeld guards the case where acquire threw or was never reached.
            if (wifiLock!=null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    /**
     * Sends a DOWNLOADING broadcast.
     *
     * @param fromUri The URI of the source file.
     * @param toPath The absolute path of the destination file.
     * @param originalIntent The original Intent sent to the service.
     */
    private void sendDownloadingBroadcast(final String fromUri, final String toPath, final Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.qualato.Heavy.Metal.Radio.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent!=null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.qualato.Heavy.Metal.Radio.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends a DOWNLOADED broadcast.
     *
     * @param fromUri The URI of the source file.
     * @param toPath The absolute path of the downloaded file.
     * @param originalIntent The original Intent sent to the service.
     */
    private void sendDownloadCompleteBroadcast(final String fromUri, final String toPath, final Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.qualato.Heavy.Metal.Radio.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent!=null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.qualato.Heavy.Metal.Radio.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends a CANCELLED broadcast.
     *
     * @param fromUri The URI of the source file.
     * @param originalIntent The original Intent sent to the service.
     */
    private void sendCancelledBroadcast(final String fromUri, final Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.qualato.Heavy.Metal.Radio.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent!=null) {
            broadcast.putExtras(originalIntent);
        }
        broadcast.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for reporting the download progress.
     */
    final class ProgressReporter implements DownloadHelper.DownloadCallback {
        /**
         * The URI of the file to download.
         */
        private String uri;

        /**
         * Set to true when the download has been cancelled.
         */
        boolean cancelled;

        /**
         * The original Intent sent to the service.
         */
        private Intent originalIntent;

        /**
         * The total number of bytes to download.
         */
        private long totalBytes;

        /**
         * The constructor.
         *
         * @param uri The URI of the file to download.
         * @param intent The original Intent sent to the service.
         */
        ProgressReporter(final String uri, final Intent intent) {
            this.uri = uri;
            this.originalIntent = intent;
        }

        /**
         * Returns 5% of the total bytes, but at least 2 MiB.
         *
         * @return The size in bytes.
         */
        @Override
        public final int getBufferSize() {
            // For example, 100 MiB total gives 5 MiB, and 10 MiB total gives 0.5 MiB, raised to 2
            // MiB. An unknown or non-positive total also gives 2 MiB. The int cast of the double
            // saturates at Integer.MAX_VALUE for very large totals.
            return Math.max((int) (this.totalBytes * 0.05), 2097152);
        }

        /**
         * Sets the total number of bytes to download.
         *
         * @param total the total number of bytes.
         */
        @Override
        public final void setTotalBytes(long total) {
            this.totalBytes = total;
        }

        /**
         * Sends a PROGRESS broadcast unless the download has been cancelled.
         *
         * @param currentBytes the progress in bytes.
         *
         * @return {@code true} if the download has been cancelled.
         */
        @Override
        public final boolean onProgress(long currentBytes) {
            // No PROGRESS broadcasts are sent after cancellation. The return value tells the
            // caller to stop.
            if (!this.cancelled) {
                FileDownloader.this.sendDownloadProgressBroadcast(this.uri, currentBytes, this.totalBytes, this.originalIntent);
            }
            return this.cancelled;
        }
    }

    /**
     * Sends a PROGRESS broadcast.
     *
     * @param fromUri The URI of the source file.
     * @param bytes The progress in bytes.
     * @param totalBytes The total bytes to download.
     * @param originalIntent The original Intent sent to the service.
     */
    private void sendDownloadProgressBroadcast(final String fromUri, final long bytes, final long totalBytes, final Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.qualato.Heavy.Metal.Radio.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent!=null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.qualato.Heavy.Metal.Radio.extra.PROGRESS_BYTES", bytes);
        broadcast.putExtra("com.qualato.Heavy.Metal.Radio.extra.TOTAL_BYTES", totalBytes);
        this.broadcastManager.sendBroadcast(broadcast);
    }
}
