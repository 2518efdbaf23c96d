/*
 * An IntentService that loads, expands and saves playlists, handling one LOAD, EXPAND or SAVE
 * intent at a time on its worker thread. Each step records a PlaylistStatus in a volatile field
 * and in a private SharedPreferences file, so the static readStatus, isLoading, isExpanding and
 * isSaving helpers can check progress from any context. The static currentPlaylist links the
 * actions: a successful LOAD or EXPAND replaces it, EXPAND starts from it, and SAVE writes it out.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. CANCEL is
 * acted on in onStartCommand on the main thread, marking the current store and expander cancelled
 * while the worker may still be busy.
 */
package com.dj.remix.note;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dj.remix.note.Playlist.PlaylistExpander;
import com.dj.remix.note.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio584912_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance; it holds the last successfully loaded or
	 * expanded playlist, or whatever setCurrentPlaylist stored, and is read by EXPAND, SAVE and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so CANCEL and onDestroy act on the store currently in
	 * use.
	 */
	private volatile PlaylistStore loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a CANCEL in onStartCommand and never cleared in this class; LOAD and EXPAND check it
	 * and then end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name passed to super is used for the IntentService worker thread.
	 */
	public Audio584912_PlaylistManager() {
		super("Audio584912_PlaylistManager");

	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(
				"com.dj.remix.note.Audio584912.PlaylistManager.action.LOAD",
				null, context, Audio584912_PlaylistManager.class);

		intent.putExtra("com.dj.remix.note.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.dj.remix.note.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error, each with its
	 * status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;

		this.loader = new PlaylistStore();

		try {
			// Taken before loading, so age is measured from when the load started; with maxAge
			// 86,400,000 (24 hours) and a store timestamp 25 hours earlier, age is 90,000,000 and
			// the result is STALE.
			final long now = System.currentTimeMillis();

			this.loader.load(this, filename);

			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				setStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				return result;
			}

			final long age = now - this.loader.timestamp;

			// A maxAge of 0 or less skips the check; a negative age, meaning a timestamp later
			// than now, also counts as stale.
			if (maxAge > 0L && (age < 0L || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			}

			result = this.loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told here, before the LOAD handler sets currentPlaylist or sends its
			// broadcast.
			AudioService.onPlaylistLoaded(result);
		} catch (final FileNotFoundException ignoredEx) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Returns the status last written by setStatus, or UNKNOWN when nothing has been stored yet;
	 * it works from any ContextWrapper, not only the service.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.dj.remix.note.Audio584912.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The shared preferences file that readStatus and setStatus use.
	 */
	public static String getPreferencesName() {
		return "com.dj.remix.note.Audio584912.PlaylistManager";
	}

	/**
	 * Lets other code set the playlist that EXPAND and SAVE start from, without a load.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio584912_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Wrapping the playlist in a new store lets a CANCEL or onDestroy during the save reach it
		// through loader.
		this.loader = new PlaylistStore(playlist);

		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction("com.dj.remix.note.Audio584912.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory("android.intent.category.DEFAULT");

			intent.putExtra(
					"com.dj.remix.note.PlaylistManager.extra.FILENAME",
					filename);
			this.broadcastManager.sendBroadcast(intent);
		} catch (final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first, so it keeps the new value even when the preferences or editor
	 * are null; commit writes synchronously, so a readStatus right after sees it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.dj.remix.note.Audio584912.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs == null) {
			return;
		}
		final SharedPreferences.Editor ed = prefs.edit();

		if (ed == null) {
			return;
		}
		ed.putString("STATUS", status.name());
		ed.commit();
	}

	/**
	 * Each error broadcast carries the current status name, so the status must be set before this
	 * call; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playListId) {
	    final Intent intent = new Intent();
	    intent.setAction("com.dj.remix.note.Audio584912.PlaylistManager.broadcast.ERROR");
	    intent.addCategory("android.intent.category.DEFAULT");
	    intent.putExtra("com.dj.remix.note.PlaylistManager.extra.STATUS",
	        this.status.name());

	    if (filename != null) {
	      intent.putExtra(
	          "com.dj.remix.note.PlaylistManager.extra.FILENAME", filename);
	    }

	    if (playListId != null) {
	      intent.putExtra(
	          "com.dj.remix.note.PlaylistManager.extra.PLAYLIST_ID", playListId);
	    }
	    
	    this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}

	/**
	 * EXPANDING counts here too, as in isLoading.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before onHandleIntent, so this is set before any broadcast;
		// LocalBroadcastManager delivers only within this app's process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is loading or saving is marked cancelled unless the recorded status is
		// SAVING, so a save under way is not cut off; a pending or running expander is cancelled
		// in every case.
		if (PlaylistStatus.SAVING != this.status && this.loader != null
				&& (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = PlaylistStore.State.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if ("com.dj.remix.note.Audio584912.PlaylistManager.action.LOAD".equals(action)) {
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent has no max-age
				// extra.
				long maxAge = 24L * 60L * 60L * 1000L;
				String filename;

				// LOADING is stored before the filename is checked, so a missing filename goes
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				filename = intent
						.getStringExtra("com.dj.remix.note.PlaylistManager.extra.FILENAME");
				maxAge = intent
						.getLongExtra(
								"com.dj.remix.note.PlaylistManager.extra.MAX_AGE_MILLISECS",
								maxAge);

				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist newPlaylist = loadPlaylist(filename, maxAge);

				// Checked again after loading because a CANCEL can arrive on the main thread while
				// loadPlaylist runs; it replaces whatever status loading set.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (newPlaylist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.dj.remix.note.Audio584912.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					// currentPlaylist changes only on success, so a failed load keeps the previous
					// playlist for EXPAND and SAVE.
					Audio584912_PlaylistManager.currentPlaylist = newPlaylist;
					broadcast.putExtra(
							"com.dj.remix.note.PlaylistManager.extra.FILENAME",
							filename);
					broadcast.putExtra(
							"com.dj.remix.note.PlaylistManager.extra.PLAYLIST_ID",
							newPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcast);
				} else {
					final Intent broadcast = new Intent();

					broadcast
							.setAction("com.dj.remix.note.Audio584912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					// The status tells receivers why loading failed: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(
							"com.dj.remix.note.PlaylistManager.extra.STATUS",
							this.status.name());
					broadcast.putExtra(
							"com.dj.remix.note.PlaylistManager.extra.FILENAME",
							filename);
					this.broadcastManager.sendBroadcast(broadcast);
					return;
				}
			} else if ("com.dj.remix.note.Audio584912.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Copied into a local so a setCurrentPlaylist call during expansion cannot change
				// the reference used here.
				final Playlist referencePlaylist = currentPlaylist;

				if (referencePlaylist != null) {
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;

					final String playlistId = referencePlaylist.id;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String filename;
					boolean saveAfterExpanding = false;

					filesResId = intent
							.getIntExtra(
									"com.dj.remix.note.PlaylistManager.extra.FILES_RES_ID",
									filesResId);
					titlesResId = intent
							.getIntExtra(
									"com.dj.remix.note.PlaylistManager.extra.TITLES_RES_ID",
									titlesResId);
					descriptionsResId = intent
							.getIntExtra(
									"com.dj.remix.note.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									descriptionsResId);
					trackTypesResId = intent
							.getIntExtra(
									"com.dj.remix.note.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									trackTypesResId);
					filename = intent
							.getStringExtra("com.dj.remix.note.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = ("".equals(filename))?false:intent.getBooleanExtra(
							"com.dj.remix.note.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							saveAfterExpanding);

					// A CANCEL seen before expansion starts ends here without creating an
					// expander.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, referencePlaylist.id);
						return;
					} else {
						final Resources resources = this.getResources();

						if (resources != null) {
							this.expander = new PlaylistExpander(referencePlaylist.id, 
									referencePlaylist.name);

							// The four arrays go to expand in this order: files, titles,
							// descriptions, track types.
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);

							// Fields the expander does not take in its constructor are copied from
							// the reference playlist.
							this.expander.description = referencePlaylist.description;
							this.expander.author = referencePlaylist.author;
							this.expander.category = referencePlaylist.category;
							this.expander.notes = referencePlaylist.notes;
							expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).getResult();
						}
					}
					// A cancel during expand wins over any result it returned.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which also becomes currentPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						final Intent broadcast = new Intent();
						broadcast.setAction("com.dj.remix.note.Audio584912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						Audio584912_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcast.putExtra(
								"com.dj.remix.note.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcast);
						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion before the status moves on to SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ("com.dj.remix.note.Audio584912.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist sets SAVING again or ERROR_SAVING; a null currentPlaylist fails
				// with an ERROR broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.dj.remix.note.PlaylistManager.extra.FILENAME"));
				return;
			} else if ("com.dj.remix.note.Audio584912.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here because onStartCommand runs on the main thread and sees CANCEL at once,
			// while onHandleIntent would reach it only after the running intent finishes.
			if ("com.dj.remix.note.Audio584912.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = PlaylistStore.State.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf asks the service to stop, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
