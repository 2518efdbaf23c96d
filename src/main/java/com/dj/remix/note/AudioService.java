package com.dj.remix.note;

/** Told by the playlist managers of each loaded and expanded playlist, and keeps the last one. */
final class AudioService {
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
