/*
 * Keeps one CacheItem per uri in insertion order. Setters create an item on first use, while
 * getters give defaults for unknown uris and do not add them. Status changes go to one optional
 * listener. The map is flattened to a Parcel as a count followed by five fields per entry, and
 * CREATOR reads them back in the same order. The listener is not written.
 */
package com.mivorio.dev627071.app635327;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by track uri. It travels in intents to the services that save and load it.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
    /** No cache: the service replaces it by a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A LinkedHashMap keeps insertion order, so a parcel round trip keeps the entries in the same
     * order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Holds at most one listener; setListener replaces it, and null turns reporting off.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create, and the only place entries are added, so every setter on a new uri adds a
     * fresh CacheItem for it.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState state) {
        // The item is updated before the listener is told, so the listener can read the new state
        // back from the map.
        item(uri).state = state;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    @Override
    public void setPriority(String uri, int priority) {
        item(uri).priority = priority;
    }

    @Override
    public void setStatusWithPriority(String uri, int priority, CacheItem.CacheState state) {
        // The priority is set first, so the listener sees the new priority when the status change
        // is reported.
        setPriority(uri, priority);
        setStatus(uri, state);
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        // An unknown uri reads as NONE and is not added.
        return contains(uri) ? items.get(uri).state : CacheItem.CacheState.NONE;
    }

    @Override
    public CacheItem getItem(String uri) {
        // An unknown uri gets CacheItem.empty() instead of a new entry, so reads never grow the
        // map.
        return contains(uri) ? items.get(uri) : CacheItem.empty();
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    /** The cache folder, then a name made of the uri's hash and its last segment. */
    @Override
    public String createPath(String uri) {
        // Example: for a uri whose last segment is song.mp3, the name is the uri string's hashCode
        // in hex, then "_song.mp3". A uri with no path segment gives a name that ends in "_".
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + "_" + (name == null ? "" : name)).getPath();
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public String getCachePath() {
        // Lies under the external storage root rather than private app storage, and the folder is
        // not created here.
        return new File(Environment.getExternalStorageDirectory(), "com.mivorio.dev627071.app635327/cache").getPath();
    }

    @Override
    public String getFileName(String uri) {
        String path = getPath(uri);
        // An empty path gives an empty name; otherwise only the part after the last separator is
        // returned.
        return path.isEmpty() ? "" : new File(path).getName();
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Layout per entry: uri, state name, downloaded as 1 or 0, path, priority. CREATOR must
        // read the fields in this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            // The state is stored by name, so renaming a CacheState constant makes valueOf throw
            // on files saved earlier.
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.priority);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads exactly the count written first; a count of 0 or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                // item() adds the entry, so a uri that appears twice keeps the fields of its last
                // occurrence.
                CacheItem item = map.item(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() == 1;
                item.path = in.readString();
                item.priority = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
