package com.mivorio.dev627071.app635327;

import android.content.Context;

/** Audio164313's playlist, built as its screen builds it: chime, horn, a remote file, a stream. */
final class PlaylistTestData {
    private PlaylistTestData() {
    }

    static Playlist audio164313List(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = "Audio164313/playlist_635327_627071_164313";
        return builder.addTracks(context, R.array.Audio164313_track_files, R.array.Audio164313_track_titles,
                R.array.Audio164313_track_descriptions, R.array.Audio164313_track_types).build();
    }
}
