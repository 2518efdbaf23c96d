/*
 * Takes the track info loaded for one audio item and copies it into the owner. It closes dialog 3,
 * resets the owner's track fields, refills and updates them, sets needsUpdate, refreshes the
 * display and opens dialog 2.
 */
package com.dj.remix.note;

/** Listener that fills in the track fields from loaded track info. */
final class Audio584924TrackInfoCallback
		implements TrackInfoListener {
	
	private final AudioItem item;
	
	private final Audio584924 owner;

	@Override
	final public void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio584924.resetTrackInfo(this.owner);
		owner.title = item.title;
		// If no track info came back, the dialog still opens, with artist, album and genre set to
		// empty strings.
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
		Audio584924.updateTrackFields(owner);
		owner.needsUpdate = true;
		Audio584924.refreshDisplay(owner);
		owner.showDialog(2);
	}
	
	/** Constructs a new instance of Audio584924TrackInfoCallback. */
	Audio584924TrackInfoCallback(Audio584924 audio584924, AudioItem audioItem) {
		this.owner = audio584924;
		this.item = audioItem;
	}
}
