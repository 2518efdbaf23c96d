package com.dj.remix.note;

import android.content.Intent;

/** Lists the tracks of Audio584918_PlaylistManager's current playlist and shows a tapped track's info. */
public class Audio584918 extends TrackFieldsScreen {
	public Audio584918() {
		super(Audio584918_PlaylistManager.getActionPrefix(), Audio584918_PlaylistManager.class, "Audio584918.playlist");
	}

	@Override
	Intent loadIntent() {
		return Audio584918_PlaylistManager.newLoadIntent(this, playlistFile);
	}

	@Override
	Playlist currentPlaylist() {
		return Audio584918_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio584918_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioLoader.Callback loadCallback(AudioItem item) {
		return new Audio584918LoadCallback(this, item);
	}

	/** Runs on the loader's thread; a null container means the track could not be loaded. */
	static void handleLoadResult(Audio584918 owner, AudioItem item, SampleContainer container) {
		owner.handle(container, new Audio584918ErrorRunnable(owner), new Audio584918FallbackRunnable(owner, item),
				new Audio584918TrackInfoCallback(owner, item));
	}
}
