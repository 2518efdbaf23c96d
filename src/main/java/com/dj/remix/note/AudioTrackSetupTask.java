/*
 * Runs the same steps as AudioInfoCallback with no track info: title, artist, album and
 * description become empty, URL and name come from the item, and dialog 2 is shown after dialog 3
 * is removed.
 */
package com.dj.remix.note;

final class AudioTrackSetupTask implements Runnable {
	final Audio584912 owner;
	final AudioItem audioItem;
	
	AudioTrackSetupTask(Audio584912 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio584912.resetTrackInfo(owner);
		
		owner.trackUrl = audioItem.url;
		
		owner.trackTitle = owner.trackArtist = owner.trackAlbum = owner.trackDescription = "";
		
		owner.trackName = audioItem.title;
		Audio584912.updateTrackFields(owner);
		owner.addingTrack = true;
		Audio584912.refreshDisplay(owner);
		owner.showDialog(2);
	}
}
