/*
 * Runs the same checks against three screen classes, each loaded by its simple name and cast to
 * TrackScreen, with one JUnit run per name. A test calls start first, then reads the list, and may
 * tap a track. After a tap, trackDialog must be called before the AlertDialog is read. fields
 * builds the message each screen is expected to show, which has a different layout for
 * Audio584912. setUp clears the static current playlist of all three managers, so no test inherits
 * another's playlist.
 */
package com.dj.remix.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the three screens, each started as the launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * The "{0}" pattern labels each run with the screen's class name.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each row holds one constructor argument, a simple class name that start joins to the
		// package.
		return Arrays.asList(new Object[][] { { "Audio584912" }, { "Audio584918" }, { "Audio584924" } });
	}

	/**
	 * Also the prefix of the screen's playlist file, and it chooses the message layout in fields.
	 */
	private final String name;
	/**
	 * Null until start runs, so every helper below must follow start.
	 */
	private TrackScreen screen;

	public ScreenTest(String name) {
		this.name = name;
	}

	@Before
	public void setUp() {
		// The static calls clear each manager's current playlist so that start has none set; the
		// restart test calls setUp again for the same reason.
		Audio584912_PlaylistManager.setCurrentPlaylist(null);
		Audio584918_PlaylistManager.setCurrentPlaylist(null);
		Audio584924_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		// JUnit runs this after every test, including failed ones.
		Host.forgetReceivers();
	}

	private void start() throws Exception {
		// asSubclass throws ClassCastException for a class that is not a TrackScreen, so a bad
		// name fails at once.
		screen = Host.launch(Class.forName("com.dj.remix.note." + name).asSubclass(TrackScreen.class)).get();
		Host.runStartedServices();
	}

	private List<String> listed() {
		ListView tracks = screen.findViewById(R.id.tracks);
		List<String> titles = new ArrayList<>();
		// String.valueOf gives each adapter item's text, for example ["Intro", "Groove",
		// "Silence"]; an empty list yields an empty result.
		for (int i = 0; i < tracks.getCount(); i++) titles.add(String.valueOf(tracks.getItemAtPosition(i)));
		return titles;
	}

	/** Taps the track; dialog 3 opens at once. */
	private void tap(int position) {
		ListView tracks = screen.findViewById(R.id.tracks);
		// The asserts below fail if the click showed no dialog, or showed a dialog other than a
		// ProgressDialog.
		shadowOf(tracks).performItemClick(position);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Waits for dialog 2, with dialog 3 removed, and returns its message. */
	private String trackDialog() throws InterruptedException {
		// The condition holds once some dialog other than the ProgressDialog was shown last.
		Host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// A null id-3 dialog shows it was removed, not just hidden.
		assertNull(shadowOf(screen).getDialogById(3));
		// The cast fails if the dialog that replaced the progress is not an AlertDialog.
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	private String display() {
		return ((TextView) screen.findViewById(R.id.track_info)).getText().toString();
	}

	/** The text of dialog 2 for a track: 584912 shows name, title, artist, album and file. */
	private String fields(String itemTitle, String title, String artist, String album, String genre, String file, String extra) {
		// For Groove this gives "Name: Groove\nTitle: Groove\nArtist: DJ Remix\nAlbum: Remix Note
		// Basics\nFile: tracks/groove.mp3"; genre and extra go unused here.
		if (name.equals("Audio584912")) {
			return "Name: " + itemTitle + "\nTitle: " + title + "\nArtist: " + artist + "\nAlbum: " + album + "\nFile: " + file;
		}
		// The other screens ignore title and file, put itemTitle on the Title line and end with
		// extra after a newline.
		return "Title: " + itemTitle + "\nArtist: " + artist + "\nAlbum: " + album + "\nGenre: " + genre + "\n" + extra;
	}

	@Test
	public void startListsTheBuiltInTracksThenLoadsThemFromTheFile() throws Exception {
		start();
		assertEquals(Arrays.asList("Intro", "Groove", "Silence"), listed());
		// getFileStreamPath points into the app's files directory, so after the first start the
		// playlist has been written there.
		assertTrue(screen.getFileStreamPath(name + ".playlist").exists());

		// Finishing and calling setUp clears the in-memory playlist, so the same three titles
		// after the second start must come from the file.
		screen.finish();
		setUp();
		start();
		assertEquals(Arrays.asList("Intro", "Groove", "Silence"), listed());
	}

	@Test
	public void tappedTrackShowsItsTagInTheDialogAndTheDisplay() throws Exception {
		start();
		tap(1);
		String expected = fields("Groove", "Groove", "DJ Remix", "Remix Note Basics", "House", "tracks/groove.mp3", "A loop to mix over");

		assertEquals(expected, trackDialog());
		assertEquals(expected, display());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Host.idle lets the button's dismissal run before isShowing is checked.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void trackWithoutATagShowsTheItemAlone() throws Exception {
		start();
		tap(2);

		// Silence has no tag, so each tag field is empty; Audio584912 shows "Name: Silence\nTitle:
		// \nArtist: \nAlbum: \nFile: tracks/silence.mp3".
		String expected = fields("Silence", "", "", "", "", "tracks/silence.mp3", "A gap between tracks, with no tag");

		assertEquals(expected, trackDialog());
		assertEquals(expected, display());
	}

	@Test
	public void trackThatCannotBeLoadedClosesTheProgressAndTellsTheUser() throws Exception {
		Playlist playlist = new Playlist("id", "Mine");
		playlist.tracks.add(new AudioItem("tracks/missing.mp3", "Missing", "", ""));
		// Saved before start under the screen's own file name, so the one unreadable track
		// replaces the built-in list at position 0.
		new Playlist.PlaylistStore(playlist).save(RuntimeEnvironment.getApplication(), name + ".playlist");
		start();
		tap(0);

		// The toast comes after the tap returns, so the test waits for it.
		Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
		// Audio584912 keeps the error in loadErrorMessage, while the other screens are cast to
		// TrackFieldsScreen; a screen of neither type throws here.
		assertNotNull(screen instanceof Audio584912 ? ((Audio584912) screen).loadErrorMessage : ((TrackFieldsScreen) screen).errorMessage);
	}
}
