package com.dj.remix.note;

import android.content.Intent;

/** Lists the tracks of Audio584924_PlaylistManager's current playlist and shows a tapped track's info. */
public class Audio584924 extends TrackScreen {
	String title = "";
	String artist = "";
	String album = "";
	String genre = "";
	String source = "";
	String extra = "";
	String errorMessage;
	boolean needsUpdate;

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

	static void resetTrackInfo(Audio584924 owner) {
		owner.title = owner.artist = owner.album = owner.genre = owner.source = owner.extra = owner.trackText = "";
		owner.needsUpdate = false;
	}

	static void updateTrackFields(Audio584924 owner) {
		owner.trackText = owner.getString(R.string.track_fields, owner.title, owner.artist, owner.album, owner.genre, owner.extra);
	}

	static void refreshDisplay(Audio584924 owner) {
		owner.showTrackText();
	}

	/** Runs on the loader's thread; a null container means the track could not be loaded. */
	static void handleLoadResult(Audio584924 owner, AudioItem item, SampleContainer container) {
		owner.handle(container, new Audio584924ErrorRunnable(owner), new Audio584924FallbackRunnable(owner, item),
				new Audio584924TrackInfoCallback(owner, item));
	}
}
