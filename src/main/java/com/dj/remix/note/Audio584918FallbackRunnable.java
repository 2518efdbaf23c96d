package com.dj.remix.note;

/** Runnable that shows the track dialog filled only from the audio item. */
final class Audio584918FallbackRunnable
		implements Runnable {
	
	private final AudioItem item;
	
	private final Audio584918 owner;

	@Override
	final public void run() {
		owner.removeDialog(3);
		Audio584918.resetTrackInfo(owner);
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.source = "";
		owner.extra = item.extra;
		Audio584918.updateTrackFields(owner);
		owner.needsUpdate = true;
		// The display is refreshed after updateTrackFields, as the track-info listener does.
		Audio584918.refreshDisplay(owner);
		owner.showDialog(2);
	}

	Audio584918FallbackRunnable(Audio584918 audio584918, AudioItem audioItem) {
		this.owner = audio584918;
		this.item = audioItem;
	}
}
