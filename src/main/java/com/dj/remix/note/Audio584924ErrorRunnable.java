package com.dj.remix.note;

import android.widget.Toast;

/** Runnable class that shows an error to the user when getting track info fails. */
final class Audio584924ErrorRunnable
		implements Runnable {
	
	private final Audio584924 owner;

	@Override
	final public void run() {
		owner.removeDialog(3);
		// The owner serves as the toast's Context, so it must be a Context subclass.
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

	Audio584924ErrorRunnable(Audio584924 audio584924) {
		this.owner = audio584924;
	}
}
