package com.dj.remix.note;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An asynchronous playlist manager.
 * Loads, expands, and saves playlists on request of
 * 	Intent instances. The current playlist is kept in
 * 	this class' static field.
 */
public class Audio584918_PlaylistManager
		extends IntentService {
	
	// Intent actions to handle asynchronously.
	
	/** Cancels an asynchronous operation. */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/** Expands the current playlist. */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	/** Loads a playlist file into a Playlist object. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/** Saves a Playlist object to a playlist file. */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	// Broadcasts used to pass playlists, status,
	// 	and error information around.
	
	/** A broadcast sent after an error occurs during an operation. */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/** A broadcast sent after a playlist is expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/** A broadcast sent after a playlist is loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/** A broadcast sent after a playlist is not loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** A broadcast sent after a playlist is saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Extras the service uses to pass input and other
	// 	information to asynchronous tasks.
	
	/** Extra key that contains the name of a playlist file. */
	private static final String EXTRA_FILENAME = "com.dj.remix.note.PlaylistManager.extra.FILENAME";
	
	/** Extra key that contains a resource ID. */
	private static final String EXTRA_FILES_RES_ID = "com.dj.remix.note.PlaylistManager.extra.FILES_RES_ID";
	
	/** Extra key that contains a resource ID. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dj.remix.note.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Extra key that contains a resource ID. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dj.remix.note.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Extra key that contains a specified duration. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dj.remix.note.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Extra key that contains a playlist ID. */
	private static final String EXTRA_PLAYLIST_ID = "com.dj.remix.note.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Extra key that lets one save a playlist to storage after expanding it. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dj.remix.note.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Extra key that contains a playlist status value. */
	private static final String EXTRA_STATUS = "com.dj.remix.note.PlaylistManager.extra.STATUS";
	
	/** Extra key that contains a resource ID. */
	private static final String EXTRA_TITLES_RES_ID = "com.dj.remix.note.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Shared preferences file used to hold status information. */
	private static final String PREFS = "com.dj.remix.note.Audio584918.PlaylistManager";
	
	/** 0-arg constructor. */
	public Audio584918_PlaylistManager() {
		// The name labels the IntentService worker thread on which intents are handled one at a
		// time.
		super("Audio584918_PlaylistManager");
	}
	
	/**
	 * Creates and returns an intent
	 * that instructs Audio584918_PlaylistManager to load playlist files.
	 * @param context Passed to the constructor call that creates the intent.
	 * @param filename Contains the path of the playlist file to be loaded.
	 * @return The method returns an Intent instance.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		
		// A max age of 0 disables the age check in loadPlaylist, so a file loaded this way is
		// never reported STALE.
		return new Intent(
			ACTION_LOAD,
			null,
			context,
			Audio584918_PlaylistManager.class)
			.putExtra(EXTRA_FILENAME, filename)
			.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}
	
	/**
	 * Reads the last status of a given playlist manager.
	 * @param context ContextWrapper on which to check status.
	 * @return Returns the status or PlaylistStatus.UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Same key that updateStatus writes.
		final String statusKey = "STATUS";
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		// The stored name must match a PlaylistStatus constant, or valueOf throws
		// IllegalArgumentException.
		return ((prefs != null) && prefs.contains(statusKey)) ?
			PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name())) : defaultStatus;
	}
	
	/**
	 * Returns the prefix of this service's actions and broadcasts.
	 * @return The prefix string.
	 */
	public static String getActionPrefix() {
		// Static final fields call this during class initialization, so it must not read any
		// static field.
		return "com.dj.remix.note.Audio584918.PlaylistManager.";
	}
	
	/**
	 * The field is static, so the playlist outlives a destroyed service instance and every caller
	 * of getCurrentPlaylist sees it.
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		// Keep the given playlist as the static current playlist.
		Audio584918_PlaylistManager.currentPlaylist = newCurrentPlaylist;
	}
	
	/** Given a playlist and filename, saves the playlist to the filename. */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is handled the same as a missing one.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			// Don't even have anything to save or anywhere to put it.
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Save the playlist synchronously.
			updateStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel in onStartCommand can mark this save; onDestroy
			// leaves it alone while status is SAVING.
			playlistFile = new Playlist.PlaylistStore(playlist);
			try {
				playlistFile.save(this, filename);
				// SAVED is persisted before the broadcast, so a receiver calling readStatus
				// already sees it.
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
					.setAction(BROADCAST_PLAYLIST_SAVED)
					.addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				// Only IOException is handled here; any other exception leaves status at SAVING.
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Sets the status of this instance to a given status
	 * 	and persists it in shared preferences.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		// Save status as an instance variable.
		this.status = newStatus;
		// Persist status to device storage.
		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				final String key = "STATUS";
				editor.putString(key, newStatus.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value once this returns. With no prefs or editor only the field changes.
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the status field, so callers must call updateStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Provide details about the playlist that
		// 	caused this error, if possible.
		Intent broadcastIntent = new Intent();
		broadcastIntent
			.setAction(BROADCAST_ERROR)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(
				EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
				EXTRA_FILENAME,
				filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
				EXTRA_PLAYLIST_ID,
				playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the static current playlist in system memory.
	 * @return Returns the current playlist, or null if none is set.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio584918_PlaylistManager.currentPlaylist;
	}
	
	/** Determines whether or not a given context is expanding a playlist. */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it reflects the last status written, even after the
		// service has stopped.
		boolean expanding = false;
		final PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}
	
	/** Determines whether or not a given context is loading a playlist. */
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		final PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING) {
			loading = true;
		} else if (status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}
	
	/** Determines whether or not a given context is saving a playlist. */
	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		final PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING) {
			saving = true;
		} else if (status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}
	
	/** Creates an instance of this class. */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent, since every broadcast goes through it; broadcasts
		// stay within the app process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/** Destroys an instance of this class. */
	@Override
	public void onDestroy() {
		// Cancel any asynchronous tasks.
		if (status != PlaylistStatus.SAVING) {
			// Only cancel the playlist file task if not saving.
			if (this.playlistFile != null) {
				if (this.playlistFile.isLoading() || this.playlistFile.isSaving()) {
					this.playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/** Handles an intent asynchronously. */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A null intent is ignored.
		if (intent != null) {
			// Get the action from the intent.
			String action = intent.getAction();
			// Handle the action.
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoading is true for
				// the whole attempt.
				updateStatus(PlaylistStatus.LOADING);
				// Retrieve the filename from the intent.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Retrieve the maximum age in milliseconds from the intent.
				final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
				long maximumAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// If the filename isn't empty, load it.
				if ((filename == null) || ("".equals(filename))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist from disk.
					Playlist playlist = loadPlaylist(filename, maximumAgeMilliseconds);
					// The result is dropped if any of three signals shows a cancel: the flag, the
					// store's state, or an expander left cancelled by an earlier EXPAND.
					if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						// Broadcast that this playlist loaded.
						if (playlist != null) {
							setCurrentPlaylist(playlist);
							Intent broadcastIntent = new Intent();
							broadcastIntent
								.setAction(BROADCAST_PLAYLIST_LOADED)
								.addCategory(Intent.CATEGORY_DEFAULT)
								.putExtra(EXTRA_FILENAME, filename)
								.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							// EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING from loadPlaylist.
							Intent broadcastIntent = new Intent();
							broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED)
								.addCategory(Intent.CATEGORY_DEFAULT)
								.putExtra(
									EXTRA_STATUS,
									status.name())
								.putExtra(
									EXTRA_FILENAME,
									filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a LOAD must have set it
				// first.
				Playlist existingPlaylist = getCurrentPlaylist();
				if (existingPlaylist == null) {
					// There is no playlist to expand.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String originalPlaylistId = existingPlaylist.id;
					Playlist newPlaylist = null;
					// Expand the existing playlist.
					final int defaultResId = 0;
					// A resource ID of 0 is never valid and getStringArray would throw, so the
					// caller must supply all four array extras.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResId);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResId);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResId);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;
					// A null filename is not equal to the empty string, so saving can still be
					// requested; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						!("".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING);
					
					// The flag is only checked before expanding; a cancel during expansion is
					// caught through expander.isCancelled below.
					if (this.cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
								existingPlaylist.id,
								existingPlaylist.name);
							// Read the string arrays to expand from resources.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copy the existing playlist's settings to the expander.
							expander.trackOrder = existingPlaylist.trackOrder;
							expander.language = existingPlaylist.language;
							expander.fileName = existingPlaylist.fileName;
							expander.trackFields = existingPlaylist.trackFields;
							// Expand the playlist with the above parameters.
							newPlaylist = expander
								.expand(files, titles, descriptions, trackTypes)
								.getResult();
						}
					}
					// Checked before newPlaylist, so a cancelled expansion is reported as
					// cancelled even when getResult returned a playlist.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (newPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist, which then replaces the
						// current playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						// Broadcast that this playlist was expanded.
						setCurrentPlaylist(newPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent
							.setAction(BROADCAST_PLAYLIST_EXPANDED)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(
								EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
						// Saving follows the EXPANDED broadcast, so status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist overwrites this with ERROR_SAVING when there is no current playlist
				// or no filename.
				updateStatus(PlaylistStatus.SAVING);
				// Get the filename from the intent.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Save the current playlist to the given file.
				savePlaylist(
					getCurrentPlaylist(),
					filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Starts an intent within the scope of an intent service.
	 * @return Returns a value representing the intent service's return code.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, while onHandleIntent runs
		// queued intents one at a time on the worker thread, so a cancel must be applied here to
		// reach a task already running. The fields it sets are volatile so the worker thread sees
		// them.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistStore.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass and reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads a given playlist from file given a maximum age.
	 * @param filename The filename of the playlist to load.
	 * @param maxAgeMilliseconds The maximum age of the playlist file, in milliseconds; 0 or less means no limit.
	 * @return Returns the loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		
		Playlist playlist = null;
		
		// Each load replaces the stored task, so onStartCommand and onDestroy act on this load
		// only.
		this.playlistFile = new Playlist.PlaylistStore();
		
		try {
			// Get the current system time.
			long currentTimeMilliseconds = System.currentTimeMillis();
			// Load the playlist file from storage.
			this.playlistFile.load(this, filename);
			
			if ((this.playlistFile.isCancelled()) || (this.playlistFile.hasFailed())) {
				// Nothing was loaded.
				updateStatus(this.playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
			} else {
				// Determine if the playlist is too old.
				long intervalMilliseconds = currentTimeMilliseconds - this.playlistFile.timestamp;
				boolean tooOld = false;
				if (maxAgeMilliseconds > 0) {
					// A timestamp later than now gives a negative interval, which is
					// treated as too old.
					if (intervalMilliseconds < 0) {
						// A negative age counts as too old.
						tooOld = true;
					} else if (intervalMilliseconds > maxAgeMilliseconds) {
						tooOld = true;
					}
				}
				if (tooOld) {
					updateStatus(PlaylistStatus.STALE);
				} else {
					// Convert the playlist file to a playlist.
					playlist = this.playlistFile.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException fnf) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/** The status of the last-running task in this instance. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Set once a cancel request arrives. */
	private volatile boolean cancelled;
	
	/** The LocalBroadcastManager instance this instance uses for intents. */
	private LocalBroadcastManager broadcaster;
	
	/** The current playlist kept in memory. */
	private static Playlist currentPlaylist;

	/** The playlist file task in progress, if any. */
	private volatile Playlist.PlaylistStore playlistFile;
	/** The playlist expansion in progress, if any. */
	private volatile Playlist.PlaylistExpander expander;
}
