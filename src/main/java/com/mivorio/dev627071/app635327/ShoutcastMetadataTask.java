package com.mivorio.dev627071.app635327;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's metadata from its Shoutcast server's status page, /7.html on the stream's
 * host and port: "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
class ShoutcastMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    /** The server could not be reached. */
    static final int UNREACHABLE = -1;
    /** The server answered with an error status. */
    static final int REFUSED = -2;
    /** The page is not a status page. */
    static final int NOT_A_STATUS_PAGE = -3;

    interface Listener {
        void onTrackResolved(TrackMetadata metadata);

        /** The stream's uri and one of the error codes above. */
        void onResolveError(String uri, int code);
    }

    private final Listener listener;
    private String uri;
    private int error;

    ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast serves its status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = REFUSED;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        page.write(buffer, 0, n);
                    }
                }
                return parse(page.toString(StandardCharsets.UTF_8.name()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = UNREACHABLE;
            return null;
        }
    }

    private TrackMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            error = NOT_A_STATUS_PAGE;
            return null;
        }
    }

    /** An error is told first; the track is resolved either way, without metadata after an error. */
    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onResolveError(uri, error);
        }
        listener.onTrackResolved(metadata == null ? TrackMetadata.empty() : metadata);
    }
}
