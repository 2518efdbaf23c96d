package com.dj.remix.note;

/** Told of the track info read from a loaded track. */
interface TrackInfoListener {
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
