package com.mivorio.dev627071.app635327;

import android.content.Context;

/** Audio164311's playlist, built as its screen builds it: drum, whistle, a remote file, a stream. */
final class PlaylistTestData {
    private PlaylistTestData() {
    }

    static Playlist audio164311List(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = "Audio164311/playlist_635327_627071_164311";
        return builder.addTracks(context, R.array.Audio164311_track_files, R.array.Audio164311_track_titles,
                R.array.Audio164311_track_descriptions, R.array.Audio164311_track_types).build();
    }
}
