/*
 * Takes the track info loaded for one audio item and fills the owner's track fields from it. It
 * closes dialog 3, resets and refills those fields, marks the owner as needing an update,
 * refreshes its display and opens dialog 2.
 */
package com.dj.remix.note;

/** Listener that fills in the track fields from loaded track info. */
final class Audio584918TrackInfoCallback
		implements TrackInfoListener {
	
	private final AudioItem item;
	
	private final Audio584918 owner;

	@Override
	final public void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio584918.resetTrackInfo(owner);
		owner.title = item.title;
		// A null result still opens the dialog, with artist, album and genre set to empty strings
		// instead of nulls.
		if (trackInfo != null) {
			owner.artist = trackInfo.artist;
			owner.album = trackInfo.album;
			owner.genre = trackInfo.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		owner.source = "";
		owner.extra = item.extra;
		Audio584918.updateTrackFields(owner);
		owner.needsUpdate = true;
		Audio584918.refreshDisplay(owner);
		owner.showDialog(2);
	}
	
	/** Constructs a new instance of Audio584918TrackInfoCallback. */
	Audio584918TrackInfoCallback(Audio584918 audio584918, AudioItem audioItem) {
		this.owner = audio584918;
		this.item = audioItem;
	}
}
