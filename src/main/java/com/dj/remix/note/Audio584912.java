package com.dj.remix.note;

import android.content.Intent;

/** Lists the tracks of Audio584912_PlaylistManager's current playlist and shows a tapped track's info. */
public class Audio584912 extends TrackScreen {
	String trackUrl = "";
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackDescription = "";
	String trackName = "";
	boolean addingTrack;
	String loadErrorMessage;

	public Audio584912() {
		super("com.dj.remix.note.Audio584912.PlaylistManager.", Audio584912_PlaylistManager.class, "Audio584912.playlist");
	}

	@Override
	Intent loadIntent() {
		return Audio584912_PlaylistManager.createLoadIntent(this, playlistFile);
	}

	@Override
	Playlist currentPlaylist() {
		return Audio584912_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio584912_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	AudioLoader.Callback loadCallback(AudioItem item) {
		return new AudioLoadCallback(this, item);
	}

	/** Resets the track info. */
	static void resetTrackInfo(Audio584912 owner) {
		owner.trackUrl = owner.trackTitle = owner.trackArtist = owner.trackAlbum = owner.trackDescription = "";
		owner.trackName = owner.trackText = "";
		owner.addingTrack = false;
	}

	/** Updates the track fields that dialog 2 shows. */
	static void updateTrackFields(Audio584912 owner) {
		owner.trackText = owner.getString(R.string.track_fields_584912, owner.trackName, owner.trackTitle,
				owner.trackArtist, owner.trackAlbum, owner.trackUrl);
	}

	/** Refreshes the display. */
	static void refreshDisplay(Audio584912 owner) {
		owner.showTrackText();
	}

	/** Handles the load result on the loader's thread; a null result means the track could not be loaded. */
	static void handleLoadResult(Audio584912 owner, AudioItem item, SampleContainer result) {
		owner.handle(result, new TrackInfoErrorTask(owner), new AudioTrackSetupTask(owner, item),
				new AudioInfoCallback(owner, item));
	}
}
