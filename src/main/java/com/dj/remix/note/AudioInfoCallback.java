/*
 * Handles track info for an AudioItem being added: it removes dialog 3, resets the owner's track
 * data, fills it from the item and the info, then sets addingTrack, refreshes the display and
 * shows dialog 2.
 */
package com.dj.remix.note;

final class AudioInfoCallback implements TrackInfoListener {
	final Audio584912 owner;
	final AudioItem audioItem;
	
	AudioInfoCallback(Audio584912 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio584912.resetTrackInfo(owner);
		owner.trackUrl = audioItem.url;
		
		if (trackInfo != null) {													// Save the data if available
			owner.trackTitle = trackInfo.title;
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
		} else {
			// With no info, the three fields share one empty string and the track is still added.
			owner.trackTitle = owner.trackArtist = owner.trackAlbum = "";
		}
		
		owner.trackDescription = "";
		owner.trackName = audioItem.title;
		Audio584912.updateTrackFields(owner);
		owner.addingTrack = true;
		Audio584912.refreshDisplay(owner);
		owner.showDialog(2);
	}
}
