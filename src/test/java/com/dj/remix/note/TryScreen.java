/*
 * Launches one screen, named by a system property, and prints its title and track count. It then
 * taps each track in turn, waits until the progress dialog is replaced, and prints the
 * AlertDialog's title and message and the track_info text. It presses the positive button and
 * idles so the dialog closes before the next tap. It has no asserts and fails only if something
 * throws.
 */
package com.dj.remix.note;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not part of the test suite: starts one screen as the launcher does, taps each of its tracks and
 * prints what it shows. Run it with: mvn test -Dtest=TryScreen -Dscreen=Audio584918
 */
@RunWith(RobolectricTestRunner.class)
public class TryScreen {
	@Test
	public void tryTheScreen() throws Exception {
		// Read from -Dscreen, with Audio584918 used when it is unset.
		String name = System.getProperty("screen", "Audio584918");
		TrackScreen screen = Host.launch(Class.forName("com.dj.remix.note." + name).asSubclass(TrackScreen.class)).get();
		Host.runStartedServices();
		ListView tracks = screen.findViewById(R.id.tracks);
		System.out.println("\n" + screen.getTitle() + " lists " + tracks.getCount() + " tracks");

		for (int i = 0; i < tracks.getCount(); i++) {
			System.out.println("\n> tap \"" + tracks.getItemAtPosition(i) + "\"");
			shadowOf(tracks).performItemClick(i);
			// The same wait ScreenTest uses: it ends once a dialog other than the ProgressDialog
			// is the latest.
			Host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			System.out.println("dialog \"" + shadowOf(dialog).getTitle() + "\":\n" + shadowOf(dialog).getMessage());
			System.out.println("screen text: \"" + ((TextView) screen.findViewById(R.id.track_info)).getText() + "\"");
			// Without this press and the idle, the next iteration would find the old AlertDialog
			// still open.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle();
		}
	}
}
