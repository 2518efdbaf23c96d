package com.dj.remix.note;

import android.content.Intent;

/** Lists the tracks of Audio584924_PlaylistManager's current playlist and shows a tapped track's info. */
public class Audio584924 extends TrackFieldsScreen {
	public Audio584924() {
		super(Audio584924_PlaylistManager.getActionPrefix(), Audio584924_PlaylistManager.class, "Audio584924.playlist");
	}

	@Override
	Intent loadIntent() {
		return Audio584924_PlaylistManager.createLoadIntent(this, playlistFile);
	}

	@Override
	Playlist currentPlaylist() {
		return Audio584924_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio584924_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioLoader.Callback loadCallback(AudioItem item) {
		return new Audio584924LoadCallback(this, item);
	}

	/** Runs on the loader's thread; a null container means the track could not be loaded. */
	static void handleLoadResult(Audio584924 owner, AudioItem item, SampleContainer container) {
		owner.handle(container, new Audio584924ErrorRunnable(owner), new Audio584924FallbackRunnable(owner, item),
				new Audio584924TrackInfoCallback(owner, item));
	}
}
