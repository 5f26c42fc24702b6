package com.mivorio.dev627071.app635327;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is a file name under the playlist's asset folder for an asset
 * track, and a web address for the others.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is, as the words of a screen's track types array name it.
     */
    public enum TrackType {
        /** A file in the app's assets. */
        ASSET,
        /** A remote file, which can be downloaded to the cache. */
        FILE,
        /** A live stream (Shoutcast). */
        STREAM,
        /** A remote M3U playlist of live streams; expanding the playlist replaces it by them. */
        PLAYLIST;

        static TrackType fromWord(String word) {
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The item that stands for no track: it is the same item as none.
     */
    public static AudioItem emptyItem() {
        return EMPTY;
    }

    public static boolean areSameItems(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    /**
     * The same track: the same uri under the same title.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Whether the track is fetched from elsewhere than the app, so that a copy can be cached.
     */
    public boolean isDownloadable() {
        return !isAsset();
    }

    /**
     * Whether the uri is a web address worth showing and sharing with the title.
     */
    public boolean hasShareableUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
