/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.dj.remix.note;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio584912 owner;
	
	TrackInfoErrorTask(final Audio584912 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
