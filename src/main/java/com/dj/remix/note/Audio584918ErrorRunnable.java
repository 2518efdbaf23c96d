package com.dj.remix.note;

import android.widget.Toast;

/** Runnable class that shows an error to the user when getting track info fails. */
final class Audio584918ErrorRunnable
		implements Runnable {
	
	private final Audio584918 owner;

	@Override
	final public void run() {
		owner.removeDialog(3);
		// The owner serves as the toast's Context, so it must be a Context subclass.
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

	Audio584918ErrorRunnable(Audio584918 audio584918) {
		this.owner = audio584918;
	}
}
