/*
 * Downloads one URL to a file per start intent on the IntentService worker thread and reports
 * progress through broadcasts that carry the request's FROM_URI, TO_PATH and AUTOPLAY extras.
 * Cancel requests are recorded in a shared set from onStartCommand on the main thread, before the
 * queue is reached. The worker checks that set before, during and after copying. The set entry is
 * cleared when that uri's request finishes, whatever its outcome.
 */
package com.mivorio.dev627071.app635327;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and broadcasts
 * FileDownloader.broadcast.DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR (with its
 * ERROR_MESSAGE). A download whose content type is one of UNACCEPTABLE_MIME_TYPES is refused. The
 * action FileDownloader.action.CANCEL with a FROM_URI cancels that download, queued or running.
 */
public class FileDownloader extends IntentService {
    private static final String APP = "com.mivorio.dev627071.app635327.";
    private static final String EXTRA = APP + "extra.";
    private static final String CANCEL = APP + "FileDownloader.action.CANCEL";

    /**
     * Written from the main thread and read from the worker thread, hence a concurrent set.
     */
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording the cancel here rather than in onHandleIntent lets it reach a download that is
        // already running, since queued intents wait for that download to end.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        Intent result = new Intent().putExtra(EXTRA + "FROM_URI", from).putExtra(EXTRA + "TO_PATH", to.getPath())
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        try {
            // An existing file counts as downloaded unless OVERWRITE is set, and no connection is
            // made.
            if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && to.exists()) {
                send(result, "DOWNLOADED");
            } else if (!cancelled.contains(from)) {
                download(intent, from, to, result);
            }
            // A cancelled request ends here whether it was cancelled before starting or mid-copy,
            // and any partial file is removed.
            if (cancelled.contains(from)) {
                to.delete();
                send(result, "CANCELLED");
            }
        } catch (IOException e) {
            to.delete();
            send(result.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), "ERROR");
        } finally {
            // Clearing the mark lets a later request for the same uri run.
            cancelled.remove(from);
        }
    }

    private void download(Intent intent, String from, File to, Intent result) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.download_http_error, code, from));
            }
            String type = connection.getContentType() == null ? "" : connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, so "Audio/MPEG; charset=x" becomes "audio/mpeg" and
            // the refused list must hold lowercase types without parameters.
            if (refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException(getString(R.string.download_unacceptable_type, type, from));
            }
            send(result, "DOWNLOADING");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                // Stops at the end of the stream or as soon as the uri is cancelled, which leaves
                // the file partial.
                for (int n; (n = in.read(buffer)) > 0 && !cancelled.contains(from); ) {
                    out.write(buffer, 0, n);
                }
            }
            if (!cancelled.contains(from)) {
                send(result, "DOWNLOADED");
            }
        } finally {
            connection.disconnect();
        }
    }

    private void send(Intent intent, String broadcast) {
        // The copy keeps result free of an action, so it can be sent again with another one.
        sendBroadcast(new Intent(intent).setAction(APP + "FileDownloader.broadcast." + broadcast)
                .addCategory(Intent.CATEGORY_DEFAULT));
    }
}
