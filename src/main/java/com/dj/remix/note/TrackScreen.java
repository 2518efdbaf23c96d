/*
 * Base activity for the track screens. onCreate registers a receiver for the playlist manager's
 * loaded, not-loaded and expanded broadcasts, then starts the subclass's load intent. When nothing
 * loads, the receiver installs a builtin playlist and asks the manager to expand the resource
 * arrays into it; every other answer fills the list from currentPlaylist(). A tapped track opens
 * dialog 3 and goes to AudioLoader with the subclass's callback, and handle() turns the loaded
 * data into one of three runnables posted to the main thread. The receiver is dropped in
 * onDestroy.
 */
package com.dj.remix.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * What the three screens share: each lists the tracks of its playlist manager's current playlist,
 * expanding the built-in tracks on a first start, and loads a tapped track to show its info in
 * dialog 2, with dialog 3 open meanwhile.
 */
abstract class TrackScreen extends Activity {
	/**
	 * Extra keys are this prefix plus a name, and it does not change with the screen; only the
	 * action and broadcast names carry actionPrefix.
	 */
	private static final String EXTRA = "com.dj.remix.note.PlaylistManager.extra.";

	/**
	 * Put in front of "action.X" and "broadcast.X", so each screen sends to and hears from only
	 * its own manager.
	 */
	private final String actionPrefix;
	/**
	 * Service class that the EXPAND intent is addressed to.
	 */
	private final Class<?> manager;
	/**
	 * File that the expanded builtin playlist is saved to, so a later load can find it.
	 */
	final String playlistFile;
	/** What dialog 2 and the screen's text view show; set by the screen's updateTrackFields. */
	String trackText = "";
	private ListView tracks;
	private TextView display;

	/**
	 * One receiver handles all three broadcasts registered in onCreate and tells them apart only
	 * by the action's ending; PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the else branch.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The full action starts with actionPrefix, so only the suffix is compared.
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				// Expanding fails when there is no current playlist, so an empty builtin playlist
				// is set before the expand job is started.
				setCurrentPlaylist(new Playlist("builtin", getString(R.string.builtin_playlist)));
				// The job builds one track per index of the four arrays, then saves to
				// playlistFile; its PLAYLIST_EXPANDED broadcast comes back here and fills the
				// list.
				startService(new Intent(actionPrefix + "action.EXPAND", null, TrackScreen.this, manager)
						.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
						.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
						.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
						.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
						.putExtra(EXTRA + "FILENAME", playlistFile)
						.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			} else {
				Playlist playlist = currentPlaylist();
				// With no current playlist the list keeps whatever adapter it had.
				if (playlist != null)
					tracks.setAdapter(new ArrayAdapter<>(TrackScreen.this, android.R.layout.simple_list_item_1, playlist.tracks));
			}
		}
	};

	TrackScreen(String actionPrefix, Class<?> manager, String playlistFile) {
		this.actionPrefix = actionPrefix;
		this.manager = manager;
		this.playlistFile = playlistFile;
	}

	abstract Intent loadIntent();

	abstract Playlist currentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	/**
	 * Built anew for each tap, so the callback can refer to the tapped item.
	 */
	abstract AudioLoader.Callback loadCallback(AudioItem item);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_screen);
		display = findViewById(R.id.track_info);
		tracks = findViewById(R.id.tracks);
		tracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AudioItem item = (AudioItem) parent.getItemAtPosition(position);
				// The progress dialog is shown before the load starts, so it is open while the
				// loader works.
				showDialog(3);
				new AudioLoader(TrackScreen.this).load(item, loadCallback(item));
			}
		});

		IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
		// The filter also lists the default category, so broadcasts that carry CATEGORY_DEFAULT
		// still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load is started, so the manager's answer cannot
		// arrive before anyone listens.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(loadIntent());
	}

	@Override
	protected void onDestroy() {
		// The receiver is dropped here, so no broadcast reaches an activity that has been
		// destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/** Hands the loaded track's info, read from its tag on the loader's thread, to the main thread. */
	final void handle(SampleContainer container, Runnable onError, Runnable onNoInfo, final TrackInfoListener listener) {
		// The tag is parsed on the calling thread, the loader's, and only the result crosses to
		// the UI thread; a null container skips parsing.
		final TrackInfo info = container != null ? TrackInfo.read(container.data) : null;

		// Picks one runnable: a null container runs onError, a container without readable info
		// runs onNoInfo, and otherwise the listener gets the info.
		runOnUiThread(container == null ? onError : info == null ? onNoInfo : new Runnable() {
			@Override
			public void run() {
				listener.onTrackInfoLoaded(info);
			}
		});
	}

	final void showTrackText() {
		// Shows whatever trackText holds at the moment of the call.
		display.setText(trackText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once and then reused, so removeDialog(2) on OK makes the
		// next showDialog(2) build the dialog again with the current trackText.
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(trackText)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(2);
						}
					})
					.create();
		}
		if (id == 3) {
			// The progress dialog has no buttons.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.loading_track));
			return progress;
		}
		// Any other id is left to the default handling.
		return super.onCreateDialog(id);
	}
}
