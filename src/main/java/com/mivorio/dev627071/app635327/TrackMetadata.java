package com.mivorio.dev627071.app635327;

/**
 * What a Shoutcast server tells of its live stream.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /** 1 while the stream is on the air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String songTitle;

    TrackMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    /** No metadata: the same object each time. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song on the air, or "". */
    public String getSongTitle() {
        return songTitle;
    }
}
