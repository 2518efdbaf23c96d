/*
 * Runs the same jobs against three playlist managers whose static calls have different names.
 * setUp binds each manager's calls to shared function fields, so every test is written once. Each
 * intent runs in a fresh IntentService instance, and the outcome is the last recorded broadcast,
 * shown as its action suffix plus any STATUS extra. Between runs, state carries over only through
 * the static current playlist, the saved files and the shared preferences.
 */
package com.dj.remix.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The jobs of the three playlist managers, each through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The same extra prefix that the screens use for every manager.
	 */
	private static final String EXTRA = "com.dj.remix.note.PlaylistManager.extra.";
	/**
	 * Ten metadata fields, set and read by reflection; each manager copies a different four of
	 * them when it expands.
	 */
	private static final List<String> METADATA = Arrays.asList("description", "author", "category", "notes",
			"trackOrder", "language", "fileName", "trackFields", "location", "date");

	@Parameters(name = "Audio{0}_PlaylistManager")
	public static List<Object[]> managers() {
		// The name pattern makes each run's name match its manager's class name.
		return Arrays.asList(new Object[][] { { "584912" }, { "584918" }, { "584924" } });
	}

	private final String number;
	private final Application app = RuntimeEnvironment.getApplication();
	private Class<? extends IntentService> manager;
	private BiFunction<Context, String, Intent> loadIntent;
	private Supplier<Playlist> current;
	private Consumer<Playlist> setCurrent;
	private Function<ContextWrapper, PlaylistStatus> status;
	private Predicate<ContextWrapper> loading;
	private Predicate<ContextWrapper> saving;
	private Predicate<ContextWrapper> expanding;
	/** The metadata fields this manager copies when it expands. */
	private List<String> copied;
	private List<Intent> broadcasts;

	public PlaylistManagerTest(String number) {
		this.number = number;
	}

	@Before
	public void setUp() {
		if ("584912".equals(number)) {
			manager = Audio584912_PlaylistManager.class;
			loadIntent = Audio584912_PlaylistManager::createLoadIntent;
			current = Audio584912_PlaylistManager::getCurrentPlaylist;
			setCurrent = Audio584912_PlaylistManager::setCurrentPlaylist;
			status = Audio584912_PlaylistManager::readStatus;
			loading = Audio584912_PlaylistManager::isLoading;
			saving = Audio584912_PlaylistManager::isSaving;
			expanding = Audio584912_PlaylistManager::isExpanding;
			copied = Arrays.asList("description", "author", "category", "notes");
		} else if ("584918".equals(number)) {
			manager = Audio584918_PlaylistManager.class;
			loadIntent = Audio584918_PlaylistManager::newLoadIntent;
			current = Audio584918_PlaylistManager::getCurrentPlaylist;
			setCurrent = Audio584918_PlaylistManager::setCurrentPlaylist;
			status = Audio584918_PlaylistManager::readStatus;
			loading = Audio584918_PlaylistManager::isLoading;
			saving = Audio584918_PlaylistManager::isSaving;
			expanding = Audio584918_PlaylistManager::isExpanding;
			copied = Arrays.asList("trackOrder", "language", "fileName", "trackFields");
		} else {
			manager = Audio584924_PlaylistManager.class;
			loadIntent = Audio584924_PlaylistManager::createLoadIntent;
			current = Audio584924_PlaylistManager::getCurrentPlaylist;
			setCurrent = Audio584924_PlaylistManager::setCurrentPlaylist;
			status = Audio584924_PlaylistManager::getStatus;
			// The expected status lines below hold for all three managers, so each manager's
			// loading and saving checks must also answer true while it is expanding.
			loading = Audio584924_PlaylistManager::isLoadingOrExpanding;
			saving = Audio584924_PlaylistManager::isSavingOrExpanding;
			expanding = Audio584924_PlaylistManager::isExpanding;
			copied = Arrays.asList("description", "location", "author", "date");
		}
		// The current playlist is static and outlives a test, so each test starts with none.
		setCurrent.accept(null);
		broadcasts = Host.record(prefix() + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
				"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
	}

	@After
	public void tearDown() {
		Host.forgetReceivers();
	}

	private String prefix() {
		return "com.dj.remix.note.Audio" + number + ".PlaylistManager.";
	}

	private Intent action(String name) {
		// An explicit component, so the intent reaches only this manager.
		return new Intent(prefix() + "action." + name, null, app, manager);
	}

	/**
	 * The titles array is a parameter, so a test can pass one of a different length.
	 */
	private Intent expandIntent(int titles) {
		return action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(EXTRA + "FILENAME", "expanded.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Runs the intent in a new instance of the manager and returns the last broadcast. */
	private Intent run(Intent intent) {
		// A new instance for every run, so no field of the service survives from one run to the
		// next.
		Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
		Host.idle();
		// Assumes the run broadcast something; an empty list would throw here.
		return broadcasts.get(broadcasts.size() - 1);
	}

	private static String outcome(Intent broadcast) {
		String action = broadcast.getAction();
		String status = broadcast.getStringExtra(EXTRA + "STATUS");
		// For example, a not-loaded broadcast with STATUS "STALE" gives "PLAYLIST_NOT_LOADED
		// STALE".
		return action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : "");
	}

	/** A playlist whose metadata fields each hold their own name, with two tracks. */
	private static Playlist sample() throws ReflectiveOperationException {
		Playlist playlist = new Playlist("id", "Name");
		// Each field holds its own name, for example author = "author", so a field that was not
		// copied shows up as a mismatch.
		for (String field : METADATA) Playlist.class.getDeclaredField(field).set(playlist, field);
		playlist.tracks.add(new AudioItem("a.mp3", "A", "first", "cue"));
		playlist.tracks.add(new AudioItem("b.mp3", "B", "second", "loop"));
		return playlist;
	}

	private static void assertSamePlaylist(Playlist expected, Playlist actual) throws ReflectiveOperationException {
		for (String field : METADATA) {
			assertEquals(field, Playlist.class.getDeclaredField(field).get(expected), Playlist.class.getDeclaredField(field).get(actual));
		}
		assertEquals(expected.id, actual.id);
		assertEquals(expected.name, actual.name);
		assertEquals(expected.tracks.size(), actual.tracks.size());
		for (int i = 0; i < expected.tracks.size(); i++) {
			assertEquals(expected.tracks.get(i).url, actual.tracks.get(i).url);
			assertEquals(expected.tracks.get(i).title, actual.tracks.get(i).title);
			assertEquals(expected.tracks.get(i).extra, actual.tracks.get(i).extra);
			assertEquals(expected.tracks.get(i).type, actual.tracks.get(i).type);
		}
	}

	@Test
	public void loadGivesTheSavedPlaylistAndTellsAudioService() throws Exception {
		new Playlist.PlaylistStore(sample()).save(app, "list.json");

		Intent loaded = run(loadIntent.apply(app, "list.json"));
		assertEquals("PLAYLIST_LOADED", outcome(loaded));
		// The loaded broadcast carries the playlist's id, and AudioService gets the very same
		// object.
		assertEquals("id", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertSamePlaylist(sample(), current.get());
		assertSame(current.get(), AudioService.playlist);
	}

	@Test
	public void loadTellsWhyNothingLoaded() throws Exception {
		new Playlist.PlaylistStore(sample()).save(app, "list.json");
		// With no max-age extra, the manager's default applies.
		Intent withDefaultMaxAge = action("LOAD").putExtra(EXTRA + "FILENAME", "list.json");
		assertEquals("PLAYLIST_LOADED", outcome(run(withDefaultMaxAge)));
		setCurrent.accept(null);

		// Dating the file back 25 hours (now minus 90,000,000 ms) makes the default reject it as
		// STALE, while the fresh copy just loaded.
		assertEquals(true, new File(app.getFilesDir(), "list.json").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
		assertEquals("PLAYLIST_NOT_LOADED STALE", outcome(run(withDefaultMaxAge)));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", outcome(run(loadIntent.apply(app, "none.json"))));
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json"))) {
			// Valid JSON that is not a playlist still counts as a load error.
			out.write("[1, 2]".getBytes());
		}
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", outcome(run(loadIntent.apply(app, "bad.json"))));
		// Without a FILENAME the answer is an ERROR broadcast, not PLAYLIST_NOT_LOADED.
		assertEquals("ERROR ERROR_LOADING", outcome(run(action("LOAD"))));
		assertNull(current.get());
	}

	@Test
	public void expandBuildsATrackPerIndexKeepsTheMetadataItCopiesAndSaves() throws Exception {
		setCurrent.accept(sample());

		run(expandIntent(R.array.track_titles));
		// Exactly two broadcasts, in this order, because SAVE_AFTER_EXPANDING is set.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(broadcasts));
		Playlist expanded = current.get();
		assertEquals("id", expanded.id);
		assertEquals("Name", expanded.name);
		assertSame(expanded, AudioService.playlist);
		for (String field : METADATA) {
			// Copied fields keep their value; every other metadata field is cleared.
			assertEquals(field, copied.contains(field) ? field : null, Playlist.class.getDeclaredField(field).get(expanded));
		}
		String[] titles = app.getResources().getStringArray(R.array.track_titles);
		assertEquals(titles.length, expanded.tracks.size());
		// The last resource entry is checked field by field against the arrays.
		AudioItem last = expanded.tracks.get(titles.length - 1);
		assertEquals("tracks/silence.mp3", last.url);
		assertEquals("Silence", last.title);
		assertEquals("A gap between tracks, with no tag", last.extra);
		assertEquals("gap", last.type);

		Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
		saved.load(app, "expanded.json");
		// The saved file reads back as the same playlist.
		assertSamePlaylist(expanded, saved.getPlaylist(app));
	}

	@Test
	public void expandFailsWithoutAPlaylistOrWithArraysOfDifferentLengths() throws Exception {
		assertEquals("ERROR ERROR_EXPANDING", outcome(run(expandIntent(R.array.track_titles))));

		Playlist playlist = sample();
		setCurrent.accept(playlist);
		// A framework array whose length differs from the track arrays makes the lengths mismatch,
		// and the current playlist is left untouched.
		assertEquals("ERROR ERROR_EXPANDING", outcome(run(expandIntent(android.R.array.emailAddressTypes))));
		assertSame(playlist, current.get());
	}

	@Test
	public void saveWritesTheCurrentPlaylistSoThatLoadGivesItBack() throws Exception {
		setCurrent.accept(sample());
		assertEquals("PLAYLIST_SAVED", outcome(run(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"))));

		// The playlist is cleared, so the load has to come from the file.
		setCurrent.accept(null);
		run(loadIntent.apply(app, "saved.json"));
		assertSamePlaylist(sample(), current.get());
	}

	@Test
	public void saveFailsWithoutAPlaylistOrAFileName() throws Exception {
		assertEquals("ERROR ERROR_SAVING", outcome(run(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"))));
		setCurrent.accept(sample());
		// With a playlist but no file name, saving fails and no file is written.
		assertEquals("ERROR ERROR_SAVING", outcome(run(action("SAVE"))));
		assertEquals(false, new File(app.getFilesDir(), "saved.json").exists());
	}

	/** Runs the job in an instance of the manager that a CANCEL reached first; returns its first broadcast. */
	private Intent runCancelled(Intent job) {
		int before = broadcasts.size();
		IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, job).create();
		// CANCEL is delivered before handleIntent, so the job finds itself cancelled from its
		// start.
		service.get().onStartCommand(action("CANCEL"), 0, 1);
		service.handleIntent().destroy();
		Host.idle();
		// Returns the first broadcast of this run, which is the cancel answer.
		return broadcasts.get(before);
	}

	@Test
	public void cancelDropsTheLoadOrExpansionItReaches() throws Exception {
		new Playlist.PlaylistStore(sample()).save(app, "list.json");
		assertEquals("ERROR CANCELLED_LOADING", outcome(runCancelled(loadIntent.apply(app, "list.json"))));
		// A cancelled load sets no playlist; a cancelled expansion keeps the old one.
		assertNull(current.get());

		Playlist playlist = sample();
		setCurrent.accept(playlist);
		assertEquals("ERROR CANCELLED_EXPANDING", outcome(runCancelled(expandIntent(R.array.track_titles))));
		assertSame(playlist, current.get());
	}

	@Test
	public void statusCallsReportWhatTheManagerStored() throws Exception {
		List<String> seen = new ArrayList<>();
		// Records status, loading, saving and expanding after each write to the manager's
		// preferences.
		SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> seen.add(
				status.apply(app) + " " + loading.test(app) + " " + saving.test(app) + " " + expanding.test(app));
		app.getSharedPreferences("com.dj.remix.note.Audio" + number + ".PlaylistManager", 0)
				.registerOnSharedPreferenceChangeListener(listener);

		run(loadIntent.apply(app, "none.json"));
		setCurrent.accept(sample());
		run(expandIntent(R.array.track_titles));
		// The load of a missing file gives LOADING, then NOT_FOUND; the expansion with its save
		// gives EXPANDING, EXPANDED, SAVING, then SAVED.
		assertEquals(Arrays.asList("LOADING true false false", "NOT_FOUND false false false",
				"EXPANDING true true true", "EXPANDED false false false", "SAVING false true false",
				"SAVED false false false"), seen);
		// Another component finds the stored status under the name the manager gives.
		if ("584912".equals(number))
			assertEquals("SAVED", app.getSharedPreferences(Audio584912_PlaylistManager.getPreferencesName(), 0).getString("STATUS", null));
	}
}
