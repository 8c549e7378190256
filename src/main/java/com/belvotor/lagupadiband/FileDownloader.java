/*
 * Downloads run one at a time on the IntentService worker thread, while cancel requests are
 * handled as they arrive in onStartCommand, ahead of the queue. The two sides share the cancels
 * map and the active URI and connection. A cancel records its timestamp and disconnects a running
 * transfer of its URI. onHandleIntent and download compare that record with each request's own
 * timestamp before, during and after the transfer. Each download outcome is broadcast with the
 * request's extras copied in, so receivers can tell which request it answers.
 */
package com.belvotor.lagupadiband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI at a time to the path it is given, over HTTP with the Accept header it is
 * given. Each download is told with local broadcasts that carry the request's own extras:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, or CANCELLED or ERROR. The file is written beside its
 * path first and moved there only when whole, so a failed or cancelled download leaves nothing.
 * CANCEL stops the downloads of its URI that were asked for before it, queued or running.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.belvotor.lagupadiband.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.belvotor.lagupadiband.FileDownloader.broadcast.";
    private static final String EXTRA = "com.belvotor.lagupadiband.extra.";
    /**
     * Progress goes out at most once per 64 KiB written, not once per buffer read.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /** The time of the last cancel of each URI. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    private volatile String activeUri;
    private volatile HttpURLConnection activeConnection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a cancel takes effect at once instead of
        // waiting behind the download it targets; the queued cancel intent is later ignored by
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel without a timestamp stores Long.MAX_VALUE, which stops every request of
                // that URI until a later cancel replaces the entry.
                cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
                HttpURLConnection connection = activeConnection;
                if (uri.equals(activeUri) && connection != null) {
                    connection.disconnect();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelled = cancels.get(uri);
        // For example, a cancel stamped 1000 stops requests stamped 1000 or earlier, while one
        // stamped 1001 still runs; a request with no timestamp counts as 0, so any cancel of its
        // URI stops it.
        return cancelled != null && cancelled >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (from == null || to == null) {
            send("ERROR", intent, getString(R.string.download_failed, String.valueOf(from), "no source or target"));
            return;
        }
        if (isCancelled(from, timestamp)) {
            send("CANCELLED", intent, null);
            return;
        }
        File target = new File(to);
        // Without OVERWRITE, an existing file counts as done and no request is made.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send("DOWNLOADED", intent, null);
            return;
        }
        send("DOWNLOADING", intent, null);
        File part = new File(to + ".part");
        activeUri = from;
        try {
            download(intent, from, part, timestamp);
            // This is checked again after the loop because a cancel can land after the last read;
            // throwing sends it through the cleanup below.
            if (isCancelled(from, timestamp)) {
                throw new IOException("cancelled");
            }
            if (!part.renameTo(target)) {
                throw new IOException("unable to write " + target);
            }
            send("DOWNLOADED", intent, null);
        } catch (IOException | RuntimeException e) {
            // The partial file is removed on every failure, whether a cancel, an HTTP error or a
            // refused type, and the target path is left as it was.
            part.delete();
            if (isCancelled(from, timestamp)) {
                send("CANCELLED", intent, null);
            } else {
                send("ERROR", intent, getString(R.string.download_failed, from, String.valueOf(e.getMessage())));
            }
        } finally {
            // These are cleared so that a later cancel of this URI cannot disconnect a connection
            // that is no longer in use.
            activeUri = null;
            activeConnection = null;
        }
    }

    private void download(Intent intent, String from, File part, long timestamp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        // The connection is published before connecting, so a cancel can disconnect it even while
        // the connect or the wait for a response is blocking.
        activeConnection = connection;
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        try {
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            // Parameters are cut off and case is folded, so "Audio/MPEG; charset=x" is matched as
            // "audio/mpeg"; a missing Content-Type is matched as the empty string.
            String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mime)) {
                throw new IOException("refused type " + mime);
            }
            part.getParentFile().mkdirs();
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled(from, timestamp)) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        sendProgress(intent, done, total);
                    }
                }
            }
            // The final report always goes out, and when the server gave no length (-1) the total
            // is the bytes written, so receivers see completion.
            sendProgress(intent, done, total < 0 ? done : total);
        } finally {
            connection.disconnect();
        }
    }

    private void sendProgress(Intent source, long done, long total) {
        Intent progress = new Intent(BROADCAST + "PROGRESS").putExtras(source);
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void send(String what, Intent source, String errorMessage) {
        Intent reply = new Intent(BROADCAST + what).putExtras(source);
        if (errorMessage != null) {
            reply.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
