package com.mivorio.dev627071.app635327;

/**
 * The tags of a track's file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
