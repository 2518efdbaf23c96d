/*
 * Holds a playlist's metadata and ordered tracks, and two ways to build one. PlaylistStore reads
 * or writes one JSON file in the app's files directory, moving from PENDING through LOADING or
 * SAVING to DONE or FAILED; once the state is CANCELLED, begin and finish refuse. PlaylistExpander
 * fills its own track list from four parallel arrays and returns itself from getResult only after
 * a complete, uncancelled run.
 */
package com.dj.remix.note;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its id, name, metadata and tracks. */
public class Playlist {
	String id;
	String name;
	String description;
	String author;
	String category;
	String notes;
	String trackOrder;
	String language;
	String fileName;
	String trackFields;
	String location;
	String date;
	/**
	 * Kept in file order by fromJson and in array-index order by PlaylistExpander.expand.
	 */
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Loads and saves one playlist file, a JSON object in the app's private files. Setting state to
	 * CANCELLED from another thread stops a load or save under way.
	 */
	static class PlaylistStore {
		enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so that a CANCELLED written on another thread is seen by the thread running
		 * load or save.
		 */
		volatile State state = State.PENDING;
		/** When the file was last saved. */
		long timestamp;
		private Playlist playlist;

		PlaylistStore() {
		}

		PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when the file is missing, IOException when it is no playlist. */
		void load(Context context, String filename) throws IOException {
			// A store already cancelled returns here without reading or throwing, so a caller can
			// tell this apart from success only through isCancelled.
			if (!begin(State.LOADING)) return;
			File file = new File(context.getFilesDir(), filename);

			try {
				Playlist loaded = fromJson(new String(AudioLoader.readAll(new FileInputStream(file)), StandardCharsets.UTF_8));
				timestamp = file.lastModified();
				// If a cancel landed during the read, timestamp is still updated but finish
				// refuses, the state stays CANCELLED and the parsed playlist is dropped.
				if (finish()) playlist = loaded;
			} catch (IOException e) {
				// Any failure, a missing file included, ends in FAILED, replacing even a CANCELLED
				// set meanwhile.
				state = State.FAILED;
				throw e;
			}
		}

		void save(Context context, String filename) throws IOException {
			if (!begin(State.SAVING)) return;
			File file = new File(context.getFilesDir(), filename);

			try {
				byte[] data = toJson(playlist).getBytes(StandardCharsets.UTF_8);
				// This is the last point where a cancel stops the file from being overwritten;
				// after it, a cancel only keeps the state from reaching DONE.
				if (state == State.CANCELLED) return;
				try (OutputStream out = new FileOutputStream(file)) {
					out.write(data);
				}
				timestamp = file.lastModified();
				finish();
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		Playlist getPlaylist(Context context) {
			return playlist;
		}

		private synchronized boolean begin(State running) {
			if (state == State.CANCELLED) return false;
			state = running;
			return true;
		}

		private synchronized boolean finish() {
			if (state == State.CANCELLED) return false;
			state = State.DONE;
			return true;
		}

		boolean isLoading() {
			return state == State.LOADING;
		}

		boolean isSaving() {
			return state == State.SAVING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean hasFailed() {
			return state == State.FAILED;
		}

		/**
		 * JSONObject.put with a null value removes the name, so null metadata, extra or type are
		 * left out of the file and fromJson's optString reads them back as null.
		 */
		private static String toJson(Playlist playlist) throws IOException {
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("extra", item.extra).put("type", item.type));
				}
				return new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("description", playlist.description).put("author", playlist.author)
						.put("category", playlist.category).put("notes", playlist.notes)
						.put("trackOrder", playlist.trackOrder).put("language", playlist.language)
						.put("fileName", playlist.fileName).put("trackFields", playlist.trackFields)
						.put("location", playlist.location).put("date", playlist.date)
						.put("tracks", tracks).toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static Playlist fromJson(String text) throws IOException {
			try {
				JSONObject json = new JSONObject(text);
				// Only id, tracks and each track's url and title are required; a missing one
				// raises JSONException, rethrown as IOException so that load marks the store
				// FAILED.
				Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
				playlist.description = json.optString("description", null);
				playlist.author = json.optString("author", null);
				playlist.category = json.optString("category", null);
				playlist.notes = json.optString("notes", null);
				playlist.trackOrder = json.optString("trackOrder", null);
				playlist.language = json.optString("language", null);
				playlist.fileName = json.optString("fileName", null);
				playlist.trackFields = json.optString("trackFields", null);
				playlist.location = json.optString("location", null);
				playlist.date = json.optString("date", null);

				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					playlist.tracks.add(new AudioItem(track.getString("url"), track.getString("title"),
							track.optString("extra", null), track.optString("type", null)));
				}
				return playlist;
			} catch (JSONException e) {
				throw new IOException("Not a playlist file", e);
			}
		}
	}

	/**
	 * Builds a playlist with this id, name and metadata and one track per index of the arrays it
	 * expands; it is its own result.
	 */
	static class PlaylistExpander extends Playlist {
		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		private volatile State state = State.PENDING;

		PlaylistExpander(String id, String name) {
			super(id, name);
		}

		/** Arrays of different lengths fail the expansion. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Runs only from PENDING: a second call, or one after cancel, returns this without
			// change.
			if (!move(State.PENDING, State.RUNNING)) return this;
			// For example, three files with two titles fail here before any track is added,
			// leaving tracks empty and getResult null.
			if (files.length != titles.length || files.length != descriptions.length || files.length != trackTypes.length) {
				move(State.RUNNING, State.FAILED);
				return this;
			}
			// Checking the state at each step lets a cancel from another thread stop the loop; the
			// move to DONE then fails, so getResult never returns the partial track list.
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			move(State.RUNNING, State.DONE);
			return this;
		}

		/** Null when the expansion failed, was cancelled or has not run. */
		Playlist getResult() {
			return state == State.DONE ? this : null;
		}

		private synchronized boolean move(State from, State to) {
			if (state != from) return false;
			state = to;
			return true;
		}

		/**
		 * Overrides any state, DONE included, so cancelling after a finished expansion also makes
		 * getResult return null.
		 */
		synchronized void cancel() {
			state = State.CANCELLED;
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
