/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. The most recent loaded or expanded
 * playlist is held in a static field that every request reads and writes. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so that other components can
 * ask the static isX helpers whether work is in progress. A cancel request is caught in
 * onStartCommand on the main thread, before it is queued. It sets flags and cancels the active
 * store or expander, and the worker checks those flags after the blocking call returns.
 */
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
 * PlaylistManager provides an asynchronous (i.e. off the UI thread)
 * way to manage loading, expanding and saving of playlists.
 *
 * <p>
 * This service receives all requests via "Intents", and reports results
 * and status changes via LocalBroadcastManager, so only the local
 * application receives these broadcasts.
 *
 * </p><p>
 * To load a playlist:
 *
 * <pre>{@code
 * Intent i = Audio584924_PlaylistManager.createLoadIntent(
 *                 this, "/path/to/playlist");
 * startService(i);
 * }</pre>
 *
 * Register a receiver with <code>LocalBroadcastManager</code> for the
 * following broadcast actions:
 * <ul>
 * <li><code>broadcast.PLAYLIST_LOADED</code></li>
 * <li><code>broadcast.PLAYLIST_NOT_LOADED</code></li>
 * <li><code>broadcast.ERROR</code></li>
 * </ul>
 *
 * </p><p>
 * Expanding the currently-loaded playlist reports
 * <code>broadcast.PLAYLIST_EXPANDED</code> or <code>broadcast.ERROR</code>;
 * saving reports <code>broadcast.PLAYLIST_SAVED</code> or
 * <code>broadcast.ERROR</code>. A cancel request stops any load,
 * expand or save in progress.
 *
 * </p><p>
 * <code>PlaylistManager</code> stores its status in SharedPreferences.
 * To determine whether the service is busy loading, expanding,
 * or saving, use any of the following:
 *
 * <pre>{@code
 * boolean expanding =
 *     Audio584924_PlaylistManager.isExpanding(this);
 *
 * boolean loadingOrExpanding =
 *     Audio584924_PlaylistManager.isLoadingOrExpanding(this);
 *
 * boolean savingOrExpanding =
 *     Audio584924_PlaylistManager.isSavingOrExpanding(this);
 * }</pre>
 *
 * </p>
 */
public class Audio584924_PlaylistManager extends IntentService {
    // Save the most recently received/loaded playlist
    private static Playlist currentPlaylist;

    /**
     * Ends with a dot so that action and broadcast names can be appended directly. PREF_NAME
     * strips that dot again.
     */
    private static final String ACTION_PREFIX =
            "com.dj.remix.note.Audio584924.PlaylistManager.";

    /**
     * Handled only in onStartCommand. A cancel that waited in the IntentService queue would run
     * after the work it was meant to stop.
     */
    private static final String ACTION_CANCEL_LOAD_OR_SAVE =
            ACTION_PREFIX + "action.CANCEL";

    // Intent actions used by PlaylistManager
    private static final String ACTION_LOAD_PLAYLIST =
            ACTION_PREFIX + "action.LOAD";
    /**
     * Expanding works on the static current playlist, so a load (or setCurrentPlaylist) must come
     * first, or the request ends in ERROR_EXPANDING.
     */
    private static final String ACTION_EXPAND_PLAYLIST =
            ACTION_PREFIX + "action.EXPAND";
    /**
     * Saves the static current playlist, not one carried in the Intent.
     */
    private static final String ACTION_SAVE_PLAYLIST =
            ACTION_PREFIX + "action.SAVE";

    // Broadcast actions sent by PlaylistManager
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist and without a cancel. It carries the status as its
     * reason.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries only the playlist id. Receivers read the playlist itself from getCurrentPlaylist.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the status from mStatus, plus the filename or playlist id when one is known.
     */
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Extras used by PlaylistManager
    private static final String EXTRA_LOAD_PLAYLIST_FILENAME =
            "com.dj.remix.note.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds. A value of 0 or less turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_LOAD_PLAYLIST_MAX_AGE =
            "com.dj.remix.note.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_EXPAND_PLAYLIST_FILES_RES_ID =
            "com.dj.remix.note.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_EXPAND_PLAYLIST_TITLES_RES_ID =
            "com.dj.remix.note.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_EXPAND_PLAYLIST_DESCRIPTIONS_RES_ID =
            "com.dj.remix.note.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_EXPAND_PLAYLIST_TRACK_TYPES_RES_ID =
            "com.dj.remix.note.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_EXPAND_PLAYLIST_SAVE_AFTER_EXPANDING =
            "com.dj.remix.note.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The filename extras for load, expand and save share one key string, so every broadcast puts
     * its filename under that same key.
     */
    private static final String EXTRA_EXPAND_PLAYLIST_FILENAME =
            "com.dj.remix.note.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_PLAYLIST_FILENAME =
            "com.dj.remix.note.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dj.remix.note.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_STATUS =
            "com.dj.remix.note.PlaylistManager.extra.STATUS";

    // Default to one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * With the prefix above, this gives the prefix text without its trailing dot, used as the
     * SharedPreferences file name.
     */
    private static final String PREF_NAME =
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager mBroadcastManager;

    /**
     * Written by the worker thread and read in onDestroy and broadcastError. Volatile makes the
     * latest value visible across threads.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * The store or expander currently in use, kept so that onStartCommand and onDestroy can cancel
     * it from the main thread while the worker is blocked in it.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean mCancelled;

    public Audio584924_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio584924_PlaylistManager");
    }

    /**
     * Create an Intent to request loading of a playlist file,
     * with no maximum age.
     *
     * This Intent should be passed to
     * <code>Context.startService(Intent)</code>.
     *
     * @param ctxt     The calling Context
     * @param filename The filename of a playlist file in a format
     *                 that can be read by Playlist.PlaylistStore.
     *
     * @return An Intent that can be used to load the playlist.
     */
    static Intent createLoadIntent(Context ctxt, String filename) {
        // An explicit component Intent, so startService delivers it to this service regardless of
        // any intent filter.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctxt,
                Audio584924_PlaylistManager.class);

        intent.putExtra(EXTRA_LOAD_PLAYLIST_FILENAME, filename);

        // A maximum age of 0 accepts a playlist of any age
        intent.putExtra(EXTRA_LOAD_PLAYLIST_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null after recording CANCELLED_LOADING, ERROR_LOADING, STALE
     * or NOT_FOUND as the status. Only the FRESH path notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        playlistLoader = new Playlist.PlaylistStore();

        try {
            // Taken before the load starts, so the time spent loading does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, filename);

            // A cancelled or failed load returns null with its status. onHandleIntent decides what
            // to broadcast.
            if (playlistLoader.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                return p;
            }

            if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return p;
            }

            // Age is measured from the store's timestamp. For example, with the default max age of
            // 86,400,000 ms and a timestamp 90,000,000 ms before now, the age exceeds the limit
            // and the result is STALE. A negative age, meaning a timestamp in the future, is
            // treated as STALE too.
            long ageMillis = now - playlistLoader.timestamp;

            if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return p;
            }

            p = playlistLoader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(p);

            return p;
        } catch (FileNotFoundException fne) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }

        // Save the error status
        setStatus(status);

        return p;
    }

    /**
     * Reads the persisted status rather than mStatus, so callers outside the service get the last
     * value written by setStatus. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxtWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = ctxtWrapper.getSharedPreferences(
                PREF_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String strStatus = settings.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());

                // valueOf needs an exact constant name. setStatus guarantees this by writing
                // status.name().
                status = PlaylistStatus.valueOf(strStatus);
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Any other input, or an IOException while
     * writing, leads to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean fSaved = false;

        if ((p != null) && (filename != null) && (!("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the load store so that a cancel or onDestroy during the save targets this
            // store.
            playlistLoader = new Playlist.PlaylistStore(p);

            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                fSaved = true;

                Intent retval = new Intent();
                retval.setAction(BROADCAST_PLAYLIST_SAVED);
                retval.addCategory(Intent.CATEGORY_DEFAULT);
                retval.putExtra(EXTRA_LOAD_PLAYLIST_FILENAME, filename);
                mBroadcastManager.sendBroadcast(retval);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!fSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preference in step. commit() writes synchronously, so a getStatus
     * call after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;

        SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Uses the current mStatus as the reason, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent retval = new Intent();
        retval.setAction(BROADCAST_ERROR);
        retval.addCategory(Intent.CATEGORY_DEFAULT);
        retval.putExtra(EXTRA_PLAYLIST_STATUS, mStatus.name());
        if (filename != null) {
            retval.putExtra(EXTRA_LOAD_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            retval.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(retval);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * IntentService calls onCreate before any Intent is handled, so the broadcast manager exists
     * before onHandleIntent runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt a save in progress
        if ((mStatus != PlaylistStatus.SAVING) &&
                (playlistLoader != null) &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_LOAD_PLAYLIST_FILENAME);

                // Falls back to one day only when the extra is absent. createLoadIntent always
                // sets 0, which accepts any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_LOAD_PLAYLIST_MAX_AGE,
                        DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && (!("".equals(filename)))) {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);

                    // Any cancellation takes precedence over a loaded result, so a playlist loaded
                    // just before a cancel is dropped, not broadcast.
                    if (mCancelled ||
                            ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        Intent retval = new Intent();
                        retval.setAction(BROADCAST_PLAYLIST_LOADED);
                        retval.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before broadcasting, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = p;
                        retval.putExtra(EXTRA_LOAD_PLAYLIST_FILENAME, filename);
                        retval.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        mBroadcastManager.sendBroadcast(retval);
                    } else {
                        Intent retval = new Intent();
                        retval.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        retval.addCategory(Intent.CATEGORY_DEFAULT);
                        // mStatus here is STALE, NOT_FOUND or ERROR_LOADING.
                        retval.putExtra(EXTRA_PLAYLIST_STATUS, mStatus.name());
                        retval.putExtra(EXTRA_LOAD_PLAYLIST_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(retval);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;

                // A local copy, so later writes to the static field during this request do not
                // change which playlist is expanded.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = originalPlaylist.id;

                    // The four ids select string arrays that are read with getStringArray and
                    // passed to the expander in that order. Each defaults to 0 when the extra is
                    // missing.
                    int filesResId = intent.getIntExtra(
                            EXTRA_EXPAND_PLAYLIST_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_EXPAND_PLAYLIST_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_EXPAND_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_EXPAND_PLAYLIST_TRACK_TYPES_RES_ID, 0);

                    String filename =
                            intent.getStringExtra(EXTRA_EXPAND_PLAYLIST_FILENAME);

                    boolean fSaveAfterExpanding =
                            intent.getBooleanExtra(
                                    EXTRA_EXPAND_PLAYLIST_SAVE_AFTER_EXPANDING,
                                    false);

                    // An empty filename turns off saving after expansion. A null filename is still
                    // passed on, and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        fSaveAfterExpanding = false;
                    }

                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander takes the id and name from the original, then
                            // copies description, location, author and date.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(originalPlaylist.id,
                                            originalPlaylist.name);
                            playlistExpander.description =
                                    originalPlaylist.description;
                            playlistExpander.location =
                                    originalPlaylist.location;
                            playlistExpander.author =
                                    originalPlaylist.author;
                            playlistExpander.date =
                                    originalPlaylist.date;

                            p = playlistExpander.expand(
                                    res.getStringArray(filesResId),
                                    res.getStringArray(titlesResId),
                                    res.getStringArray(descriptionsResId),
                                    res.getStringArray(trackTypesResId)).getResult();
                        }
                    }

                    // If getResources returned null, no expander was made and p stays null, so the
                    // request ends in ERROR_EXPANDING.
                    if ((playlistExpander != null) &&
                            playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast and before any save, and the
                        // save runs only after EXPANDED has been broadcast.
                        AudioService.onPlaylistExpanded(p);

                        Intent retval = new Intent();
                        retval.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        retval.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        retval.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        mBroadcastManager.sendBroadcast(retval);

                        if (fSaveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself. This earlier call marks the status as
                // busy even when the input is rejected.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(
                        EXTRA_SAVE_PLAYLIST_FILENAME));
            } else if (ACTION_CANCEL_LOAD_OR_SAVE.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL_LOAD_OR_SAVE.equals(action)) {
                mCancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service also leads to onDestroy, which cancels any pending or
                // running expander.
                stopSelf();
            }
        }

        // The cancel Intent is still queued by the superclass. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
