package com.dj.remix.note;

/**
 * The track fields and their static helpers that Audio584918 and Audio584924 share; their callbacks
 * call the helpers through the screen's own class.
 */
abstract class TrackFieldsScreen extends TrackScreen {
	String title = "";
	String artist = "";
	String album = "";
	String genre = "";
	String source = "";
	String extra = "";
	String errorMessage;
	boolean needsUpdate;

	TrackFieldsScreen(String actionPrefix, Class<?> manager, String playlistFile) {
		super(actionPrefix, manager, playlistFile);
	}

	static void resetTrackInfo(TrackFieldsScreen owner) {
		owner.title = owner.artist = owner.album = owner.genre = owner.source = owner.extra = owner.trackText = "";
		owner.needsUpdate = false;
	}

	static void updateTrackFields(TrackFieldsScreen owner) {
		owner.trackText = owner.getString(R.string.track_fields, owner.title, owner.artist, owner.album, owner.genre, owner.extra);
	}

	static void refreshDisplay(TrackFieldsScreen owner) {
		owner.showTrackText();
	}
}
