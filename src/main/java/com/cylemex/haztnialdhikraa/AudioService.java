/*
 * Holds the playlist the audio side plays in a volatile static field. PlaylistManager's worker
 * thread sets it after a load or an expansion, and the last call wins.
 */
package com.cylemex.haztnialdhikraa;

/**
 * The audio side's hooks for the playlist manager: it keeps the playlist it is handed as the one
 * to play. No player is here.
 */
public class AudioService {

    // The playlist the audio side uses.
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
