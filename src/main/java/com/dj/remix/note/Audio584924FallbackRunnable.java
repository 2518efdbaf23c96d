package com.dj.remix.note;

/** Runnable that shows the track dialog filled only from the audio item. */
final class Audio584924FallbackRunnable
		implements Runnable {
	
	private final AudioItem item;
	
	private final Audio584924 owner;

	@Override
	final public void run() {
		owner.removeDialog(3);
		Audio584924.resetTrackInfo(owner);
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.source = "";
		owner.extra = item.extra;
		Audio584924.updateTrackFields(owner);
		owner.needsUpdate = true;
		// The display is refreshed after updateTrackFields, as the track-info listener does.
		Audio584924.refreshDisplay(owner);
		owner.showDialog(2);
	}

	Audio584924FallbackRunnable(Audio584924 audio584924, AudioItem audioItem) {
		this.owner = audio584924;
		this.item = audioItem;
	}
}
