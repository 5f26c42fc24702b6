package com.mivorio.dev627071.app635327;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, play order and modes. The id is the screen's
 * storage key, "<asset folder>/<name>", so the asset tracks live under the folder it names.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** Who moves to the next track: the listener (MANUAL) or the end of the track (AUTOMATIC). */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    /** Whether the tracks are expanded as soon as the list is built, or when the listener asks. */
    public enum ExpandMode {AUTOMATIC, MANUAL}

    public String playlistId;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    /** Address of a page about the playlist. */
    public String info;
    public String genre;
    public long createdAt;
    public long modifiedAt;
    public String sourceId;
    public String sourceUrl;
    /** The file, type and media type entries the tracks were built from. */
    public String[] files;
    public String[] trackTypes;
    public String[] mediaTypes;
    /** The activity that shows this playlist. */
    public String ownerClassName;
    public String assetFolder;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The play order in shuffle mode: positions into items. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        playlistId = builder.playlistId;
        title = builder.title;
        description = builder.description;
        author = builder.author;
        imageUrl = builder.imageUrl;
        info = builder.info;
        genre = builder.genre;
        createdAt = builder.createdAt;
        modifiedAt = builder.modifiedAt;
        sourceId = builder.sourceId;
        sourceUrl = builder.sourceUrl;
        files = builder.files;
        trackTypes = builder.trackTypes;
        mediaTypes = builder.mediaTypes;
        ownerClassName = builder.ownerClassName;
        expandMode = builder.expandMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        items = new ArrayList<>(builder.items);
        int slash = playlistId == null ? -1 : playlistId.lastIndexOf('/');
        assetFolder = slash < 0 ? "" : playlistId.substring(0, slash);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * Waits for any thread inside a synchronized Playlist call, so that a list a manager built on
     * its worker thread is seen whole before it is compared with another.
     */
    static synchronized void ensureLoaded() {
    }

    /**
     * True when the screen's list must go through its playlist manager (LOAD, EXPAND) rather than be
     * built at once: some track is a remote playlist that expanding replaces by its entries.
     */
    static boolean isExpandable(Context context, int trackTypesArray, int filesArray) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArray);
        int count = Math.min(types.length, res.getStringArray(filesArray).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whichever object holds it. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** Whether both play the same tracks in the same order. */
    public boolean sharesShuffleOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getItem(playOrder(i)).isSameItem(other.getItem(other.playOrder(i)))) {
                return false;
            }
        }
        return true;
    }

    /** A new play order for shuffle mode. */
    public void shuffle() {
        Collections.shuffle(order);
    }

    private int playOrder(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    /**
     * Moves to the track after the current one in play order. At the end of the list the next
     * track is the first when repeating all tracks or when the listener asks; a track ending with
     * repeat off has none, and false is returned. A track ending with repeat one track stays.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (next >= items.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = playOrder(next);
        return true;
    }

    /** Moves to the track before the current one in play order; before the first comes the last. */
    public void previous() {
        if (!items.isEmpty()) {
            int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
            currentIndex = playOrder(position < 0 ? items.size() - 1 : position);
        }
    }

    /**
     * Builds a playlist from a screen's track arrays. Expanding a remote playlist track fetches it,
     * so a manager does that on its worker thread, where cancel() from another thread stops it.
     */
    public static class PlaylistBuilder {
        public String playlistId;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String info;
        public String genre;
        public long createdAt;
        public long modifiedAt;
        public String sourceId;
        public String sourceUrl;
        public String[] files;
        public String[] trackTypes;
        public String[] mediaTypes;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        /** A builder for a screen; the caller names its storage key and adds its resource arrays. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesArray, int titlesArray,
                                         int descriptionsArray, int trackTypesArray) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArray), res.getStringArray(titlesArray),
                    res.getStringArray(descriptionsArray), res.getStringArray(trackTypesArray));
        }

        /**
         * Adds a track for each file, with the title, description and type at the same place. A
         * remote playlist track is replaced by the streams it lists.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            this.files = files;
            this.trackTypes = trackTypes;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.TrackType type = AudioItem.TrackType.fromWord(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        for (String entry : fetchEntries(files[i])) {
                            items.add(new AudioItem(entry, title, description, AudioItem.TrackType.STREAM));
                        }
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** The entries of an M3U playlist: its lines that are neither empty nor comments. */
        private List<String> fetchEntries(String address) throws IOException {
            List<String> entries = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        entries.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            return entries;
        }

        /** The playlist, or null when a remote playlist could not be read or the build was cancelled. */
        public Playlist build() {
            return failed || cancelled ? null : new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private storage.
     */
    public static class PlaylistLoader {

        public enum LoaderState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /** Set to CANCELLED from another thread to stop a load or save. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved. */
        public long savedTimeMillis;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private void finish(LoaderState end) {
            if (state == LoaderState.RUNNING) {
                state = end;
            }
        }

        /**
         * Reads the named file; FileNotFoundException when there is none, IOException when it is
         * not a playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(fileName);
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    savedTimeMillis = file.lastModified();
                }
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Not a playlist: " + fileName, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist the last load read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("playlistId", null),
                        json.optString("title", null));
                builder.description = json.optString("description", null);
                builder.author = json.optString("author", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.info = json.optString("info", null);
                builder.genre = json.optString("genre", null);
                builder.createdAt = json.optLong("createdAt");
                builder.modifiedAt = json.optLong("modifiedAt");
                builder.sourceId = json.optString("sourceId", null);
                builder.sourceUrl = json.optString("sourceUrl", null);
                builder.ownerClassName = json.optString("ownerClassName", null);
                builder.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("trackType")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                Playlist result = builder.build();
                result.currentIndex = json.getInt("currentIndex");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        /** Writes the playlist to the named file. */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("playlistId", playlist.playlistId)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                        .put("info", playlist.info).put("genre", playlist.genre)
                        .put("createdAt", playlist.createdAt).put("modifiedAt", playlist.modifiedAt)
                        .put("sourceId", playlist.sourceId).put("sourceUrl", playlist.sourceUrl)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("expandMode", playlist.expandMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + fileName, e);
            }
        }
    }
}
