/*
 * Keeps the in-memory AudioCacheMap for the current cache file and drives the helper services that
 * load it, save it, download into it and record downloads into other cache files. It relays their
 * local broadcasts to the rest of the app as AudioCache broadcasts. Requests arrive as
 * onStartCommand actions or as calls on the bound AudioCacheController methods. Results come back
 * to four inner receivers that onCreate registers and onDestroy unregisters:
 * FileDownloaderReceiver, AudioCacheLoaderReceiver, AudioCacheSaverReceiver and
 * AudioCacheUpdaterReceiver. Maps reach the saver and loader through the static cacheMaps registry
 * keyed by file name, which every instance shares. Each download started here raises
 * activeDownloads and is added to pendingDownloads; when the count drops back to zero, the cache
 * is saved if it changed and the foreground notification is removed.
 */
package com.dj.remix.note;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * File name whose map is cacheMap, or empty before the first setCurrent. Downloads are tagged
     * with it, and FileDownloaderReceiver compares the tag against it to decide whether a result
     * belongs to the current map.
     */
    private String currentFilename = "";
    /**
     * File name whose loader must wait for a running save to end. Each saver outcome starts that
     * loader and clears this field, and startLoader also clears it once that same name starts
     * loading.
     */
    private String queuedFilename = "";
    /**
     * Times from System.currentTimeMillis. isModified is true while lastChangeTime is later than
     * lastSaveTime. A SAVED result copies saveStartTime into lastSaveTime, so a change made after
     * that save began still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Name of the file whose loader (or saver, for savingFile) is running, or empty when none is.
     * startLoader and startSaver refuse a second request for the same name, and the receivers
     * ignore results for any other name.
     */
    private String loadingFile;
    private String savingFile;

    /**
     * Number of downloads started or finished here that still keep the service in the foreground.
     * Every finishing path lowers it and clamps it at zero, so extra finish events cannot drive it
     * negative.
     */
    private int activeDownloads;

    /**
     * Keys of downloads in flight. It is null rather than empty when there are none, so every
     * reader checks for null first, as isPending does.
     */
    private Set<String> pendingDownloads;

    /**
     * Set in onCreate. Every AudioCache broadcast is sent through it, so only receivers in this
     * app's process get them.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onCreate
     * registers a receiver only when its field is null, and onDestroy unregisters it and sets the
     * field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built on first use and then reused, so each progress update only changes the text and the
     * bar of one notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Gets the outcome of a deletion made by an AudioCacheMap and reports it as a DELETED
     * broadcast or as an ERROR broadcast carrying the message text.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean completed) {
            if (completed) {
                broadcastDeleted(key, path);
            } else {
                broadcastDeleteError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Initial map, before any file is current. onCreate replaces it when it is null or
     * AudioCacheMap.EMPTY, and onDestroy sets it to null, which is why the public accessors check
     * for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Created lazily as a ConcurrentHashMap by the first putCacheMap call with a usable name, and
     * null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // Shared between all instances of AudioCacheService.

    /**
     * Optional outside listener that also receives every status change. It is skipped while null.
     */
    private StatusListener statusListener;

    /**
     * Attached to every map that becomes current. It relays each change as a STATUS_CHANGE
     * broadcast carrying the state's enum name and the item key.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        // Any status change marks the cache as modified.
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            // Setting this makes isModified true until a save that started after this moment
            // completes.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dj.remix.note.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dj.remix.note.extra.STATUS", status.name());
            intent.putExtra("com.dj.remix.note.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Registers a map under a file name, or removes the name when map is null. A null or empty
     * name is ignored. startSaver registers the map here before starting AudioCacheSaver, because
     * the saver's intent carries only the file name.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;

        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            map = cacheMaps.get(filename);
        }

        return map;
    }

    /**
     * Starts a save of the current file only when a change is newer than the last completed save.
     * It is called when the last download finishes and in onDestroy.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Records a "notfound_" + file name flag in the service's private preferences. mergeAndDelete
     * reads the flag to skip that file from then on. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing when the name is empty, the map is null, or a save of the same name is still
     * running. saveStartTime is taken before the start so that the SAVED result can move
     * lastSaveTime to it. ContextCompat uses startForegroundService on API 26 and above and
     * startService on older versions.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.dj.remix.note.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Switches cacheMap to the map registered for the file name. With no registered map, it
     * installs a fresh empty map (with savePending, the current map stays as the placeholder),
     * registers it and starts the loader; the LOADED broadcast later calls this again with
     * savePending set. With savePending, entries of the previous map are merged into the new one
     * so in-memory changes are not lost.
     */
    private void setCurrentFile(String filename, boolean savePending) {
        AudioCacheMap newMap = getCacheMap(filename);

        if (newMap == null) {
            // On the placeholder path, cacheMap keeps its entries. Once registered under the new
            // name, getCacheMap returns it for that name until some other map is registered there.
            if (!savePending || (cacheMap == null)) cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // The listeners are set on every switch, so deletions and status changes in the new
            // map reach this service's broadcasts and mark the cache modified.
            newMap.listener = mapListener;
            newMap.statusListener = cacheStatusListener;
            // Skipped when the registered map already is the current one, since merging a map into
            // itself has nothing to add.
            if (savePending && (cacheMap != null) && (newMap != cacheMap))
                newMap.merge(cacheMap);
            cacheMap = newMap;
        }
        // Set even while the loader is still running, so the LOADED result for this name passes
        // the currentFilename check in AudioCacheLoaderReceiver.
        currentFilename = filename;
    }


    private boolean isModified() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and above. Ongoing and
     * alert-once settings keep repeated progress updates from alerting the user again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory("service")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name. startSaver registers cacheMap under that name,
     * replacing any map already registered there.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Reports that a load or save of the named file was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dj.remix.note.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.remix.note.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download: the source key goes in FROM_URI and the file path in TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dj.remix.note.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.remix.note.extra.FROM_URI", key);
        intent.putExtra("com.dj.remix.note.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the generic ERROR broadcast: FILE is empty and there is no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dj.remix.note.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.remix.note.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that the named cache has been loaded, or that another cache was merged into it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dj.remix.note.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.remix.note.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same extras as broadcastDownloaded, but with the DELETED action.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dj.remix.note.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.remix.note.extra.FROM_URI", key);
        intent.putExtra("com.dj.remix.note.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError. Callers pass the item key as the first
     * argument, and it goes in FILE next to the message text.
     */
    final void broadcastDeleteError(String path, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dj.remix.note.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.remix.note.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dj.remix.note.extra.FILE", path);
        broadcastManager.sendBroadcast(intent);
    }

    // setCurrent() checks whether the specified cache is the current one. If so, it does not reset.
    // If not, it saves any changes to the cache, and loads the specified cache.
    public final void setCurrent(String key) {
        // key must not be null. An empty key leaves everything unchanged.
        if (key.length() > 0) {
            if (cacheMap != null) {
                // Is this just a repeat call for the same cache? If so, we don't have anything to do here.
                if (key.equals(currentFilename)) return;

                // Right after start no file is current yet. The existing map is adopted as a
                // placeholder for the key instead of being saved, because it has no name to be
                // saved under.
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    setCurrentFile(key, true);
                    return;
                }

                // The outgoing map is registered and saved under its old name before the switch,
                // so its changes reach storage and it stays reachable by name.
                putCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }

            // Also reached while cacheMap is null, for example after onDestroy; setCurrentFile
            // then creates a fresh map.
            setCurrentFile(key, false);
        }
    }

    /**
     * Starts AudioCacheLoader as a plain service, unlike the saver and updater, which are started
     * in the foreground. A repeat request for the name already loading, or an empty name, is
     * ignored.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.dj.remix.note.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);

            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * A download without overwrite and without autoplay.
     */
    public final boolean queueDownload(final String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file exists, or when
     * a download was started. Returns false when there is no map, the key is null or empty, or no
     * network is reported available.
     */
    public final boolean download(final String key, boolean overwrite, boolean autoplay, PendingIntent intent) {
        if (isPending(key))
            return true;

        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            // File may already be downloaded.
            if (!overwrite && cacheMap.isCached(key)) {
                // A key flagged as cached whose file no longer exists falls through and is
                // downloaded again.
                String path = cacheMap.getPath(key);

                if (new File(path).exists()) {
                    // Example: a cached key whose file exists is set to READY and reported as
                    // ALREADY_IN_CACHE, and no download starts.
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);

                    Intent intent2 = new Intent();
                    intent2.setAction("com.dj.remix.note.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.dj.remix.note.extra.FROM_URI", key);
                    intent2.putExtra("com.dj.remix.note.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent2);

                    return true;
                }
            }

            if (NetworkUtils.isAvailable()) {
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is not checked. The new path is stored in the map before
                // the intent is built, so TO_PATH reads it back from the map.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createPath(key);
                cacheMap.setPath(key, path);
                Intent intent2 = new Intent(this, FileDownloader.class);
                intent2.putExtra("com.dj.remix.note.extra.FROM_URI", key);
                intent2.putExtra("com.dj.remix.note.extra.TO_PATH", cacheMap.getPath(key));
                intent2.putExtra("com.dj.remix.note.extra.ACCEPT_HEADER", "audio/*");
                intent2.putExtra("com.dj.remix.note.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now. If the current file changes
                // before the download ends, FileDownloaderReceiver hands the result to
                // AudioCacheUpdater for this file instead.
                intent2.putExtra("com.dj.remix.note.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent2.putExtra("com.dj.remix.note.extra.TIMESTAMP", System.currentTimeMillis());

                // Included only when given. FileDownloaderReceiver sends it once the download
                // ends, if AUTOPLAY is set and the file is still current.
                if (intent != null)
                    intent2.putExtra("com.dj.remix.note.extra.AUTOPLAY_INTENT", intent);
                intent2.putExtra("com.dj.remix.note.extra.OVERWRITE", false);
                ArrayList<String> incorrectTypes = new ArrayList<>();
                incorrectTypes.add("text/html");
                intent2.putStringArrayListExtra("com.dj.remix.note.extra.UNACCEPTABLE_MIME_TYPES", incorrectTypes);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Counted before the service enters the foreground. Each call reuses the same
                // notification id, so repeated starts only replace one notification.
                activeDownloads++;

                startForeground(R.id.audio_download_notification, notification);
                startService(intent2);

                // Marking the key pending makes a second request for it return true early instead
                // of starting another download.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a CANCEL request to FileDownloader only while the item is QUEUED or DOWNLOADING. The
     * outcome arrives later as a CANCELLED broadcast, and FileDownloaderReceiver updates the
     * counters then.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(key);

            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.dj.remix.note.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dj.remix.note.extra.FROM_URI", key);
                intent.putExtra("com.dj.remix.note.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dj.remix.note.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the key is cached in the current map, even if its path is empty and
     * nothing changes. True means the request was accepted: an existing file is deleted by
     * FileDeleteTask, and the callback reports the result later.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);

            if ((path != null) && (path.length() > 0)) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteComplete(boolean isDeleted) {
                            if (isDeleted) {
                                cacheMap.setCached(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else
                                broadcastDeleteError(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                } else {
                    // The file is already gone, so the flags are cleared at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setCached(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Asks the loader to read another cache file for merging into the current one. It is skipped
     * for the current file and for files flagged by markNotFound. filename must not be null. The
     * result is handled in AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean removed = false;

            SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null)
                removed = settings.getBoolean("notfound_" + filename, false);

            if (!removed && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.dj.remix.note.extra.FILENAME", filename);
                intent.putExtra("com.dj.remix.note.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * These accessors and setters act on the current map. While cacheMap is null they do nothing,
     * or return false, an empty path or CacheItem.empty().
     */
    public final boolean contains(String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null)
            cacheMap.setCached(key, flag);
    }

    public final String getPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    /**
     * Handles FileDownloader results. A result counts for the current map when it is tagged with
     * currentFilename or when its key is already in the map. DOWNLOADED results for other files
     * are also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.dj.remix.note.extra.AUDIO_CACHE_FILENAME");
            // Null when the download was started without a tag. Such results are matched only by
            // key.
            boolean matchCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.dj.remix.note.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String path;
                String key = intent.getStringExtra("com.dj.remix.note.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    // cacheMap is read without a null check in this receiver, which relies on the
                    // receiver being unregistered before onDestroy clears the map.
                    if (matchCurrent || cacheMap.contains(key)) {
                        path = intent.getStringExtra("com.dj.remix.note.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // Keys downloaded for this map become pending here even if they were
                        // started elsewhere, so a repeat download request for them returns early.
                        addPending(key);

                        Intent intent2 = new Intent();
                        intent2.setAction("com.dj.remix.note.AudioCache.broadcast.DOWNLOADING");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.dj.remix.note.extra.FROM_URI", key);
                        intent2.putExtra("com.dj.remix.note.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            }

            if ("com.dj.remix.note.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.dj.remix.note.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    if (matchCurrent || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.dj.remix.note.extra.TO_PATH");

                        // Each setter fires cacheStatusListener, which marks the cache modified
                        // and broadcasts STATUS_CHANGE.
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        // A download of another cache file autoplays when the updater reports it.
                        if (matchCurrent && intent.getBooleanExtra("com.dj.remix.note.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.dj.remix.note.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // A cancelled PendingIntent only skips autoplay. The download
                                    // is still recorded.
                                    ;
                                }
                            }
                        }

                        // Computed before the key leaves the set. Example: a pending key tagged
                        // with another file gives true even though matchCurrent is false.
                        boolean wasPending = matchCurrent || isPending(key);

                        // An emptied set is replaced by null, as isPending and addPending expect.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);

                        // Example: with two downloads running, the first DOWNLOADED takes the
                        // count from 2 to 1 and the notification stays; the second takes it to 0,
                        // saves if modified and removes the notification.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so let the updater record it there.
                    if (!matchCurrent) {
                        String path = intent.getStringExtra("com.dj.remix.note.extra.TO_PATH");

                        // A key tagged with another file that is also in the current map is
                        // recorded in both places. All three names must be non-empty.
                        if ((filename != null) && !filename.isEmpty() && (key != null) && !key.isEmpty() && (path != null) && !path.isEmpty()) {
                            Intent intent2 = new Intent("com.dj.remix.note.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT. AudioCacheUpdaterReceiver reads those two extras
                            // from the updater's SAVED broadcast.
                            if (intent != null)
                                intent2.putExtras(intent.getExtras());
                            intent2.putExtra("com.dj.remix.note.extra.AUDIO_CACHE_FILENAME", filename);
                            intent2.putExtra("com.dj.remix.note.extra.KEY", key);
                            intent2.putExtra("com.dj.remix.note.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
                return;
            }

            if ("com.dj.remix.note.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.dj.remix.note.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    if (matchCurrent || cacheMap.contains(key)) {
                        // Byte counts from the downloader. They are passed to setProgress as the
                        // maximum and the current value.
                        long progress = intent.getLongExtra("com.dj.remix.note.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dj.remix.note.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.dj.remix.note.extra.TO_PATH");
                        String title = "";

                        // Show only the file name part of the path.
                        if (path != null) {
                            // Example: "/x/y/track.mp3" gives "track.mp3", "C:\x\a.mp3" gives
                            // "a.mp3", and a path without either separator is shown whole.
                            int separator = path.lastIndexOf('/');
                            if (separator < 0) separator = path.lastIndexOf('\\');
                            if (separator >= 0)
                                title = path.substring(separator + 1);
                            else
                                title = path;
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Same id as startForeground in download, so the foreground notification
                        // is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.dj.remix.note.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dj.remix.note.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    if (matchCurrent || cacheMap.contains(key)) {
                        // cacheStatusListener broadcasts the CANCELLED state to the app. There is
                        // no separate AudioCache CANCELLED broadcast for downloads.
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                    }
                    // A pending download ends here even when the current map lacks its key.
                    if (matchCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Same ending as a successful download: the count drops, is clamped at
                        // zero, and at zero the cache is saved if changed and the notification
                        // removed.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.dj.remix.note.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dj.remix.note.extra.FROM_URI");

                if ((key != null) && (key.length() > 0)) {
                    if (matchCurrent || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

                        // A non-empty message is sent in the FILE extra of the ERROR broadcast;
                        // otherwise the generic error from broadcastError is sent.
                        String message = intent.getStringExtra("com.dj.remix.note.extra.ERROR_MESSAGE");

                        if ((message != null) && (message.length() > 0)) {
                            // Show the message.
                            Intent intent2 = new Intent();
                            intent2.setAction("com.dj.remix.note.AudioCache.broadcast.ERROR");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.dj.remix.note.extra.FILE", message);
                            broadcastManager.sendBroadcast(intent2);
                        } else
                            broadcastError(); // Just send the default message.
                    }
                    // A pending download ends here even when the current map lacks its key.
                    if (matchCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * False for a null key and while no download is pending.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * The set is created on first use. Adding a key that is already present has no effect.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(key);
    }

    /**
     * Handles AudioCacheLoader results. A plain load is applied only if its file is still current.
     * A merge load folds another file into the current cache, then deletes that file and flags it
     * not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dj.remix.note.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dj.remix.note.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    // Merge the loaded cache into the current one and delete its file.
                    if (intent.getBooleanExtra("com.dj.remix.note.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        File file;

                        // Only a file other than the current one is merged, and only when a map is
                        // registered under its name.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap newMap = getCacheMap(filename);

                            if (newMap != null) {
                                newMap.listener = mapListener;
                                newMap.statusListener = cacheStatusListener;
                                // The loaded map absorbs the current map's entries, then becomes
                                // current and is registered under the current name, so the merged
                                // result is what the next save writes.
                                if ((newMap != cacheMap) && (cacheMap != null))
                                    newMap.merge(cacheMap);
                                cacheMap = newMap;

                                putCacheMap(currentFilename, cacheMap);

                                // The merged file lives in the app's private files directory. It
                                // is deleted in the background, and the outcome is ignored.
                                file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteComplete(boolean isDeleted) {
                                            // The result is ignored.
                                        }
                                    }).execute(path);
                                }

                                // Flagging the file and dropping it from the registry keeps later
                                // mergeAndDelete calls from loading it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                deleted = true;
                            }
                        }

                        if (deleted) {
                            // Marks the merged map modified so that the next save stores it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }

                    else if (filename.equals(currentFilename)) {
                        // Passing savePending merges edits held by a placeholder map into the
                        // loaded map.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedFilename)) queuedFilename = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only here, so startLoader can run again for this name.
                        loadingFile = "";
                    }
                }
            } else if ("com.dj.remix.note.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dj.remix.note.extra.FILENAME");

                // Only the running load is reported as cancelled. Results for other names are
                // ignored.
                if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.dj.remix.note.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dj.remix.note.extra.FILENAME");

                // The merge source is missing; remember that so it is not requested again.
                if (intent.getBooleanExtra("com.dj.remix.note.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // A missing file in a plain load is reported only if it is the file now
                    // loading.
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.dj.remix.note.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dj.remix.note.extra.FILENAME");

                // Errors while merging are not reported.
                if (!intent.getBooleanExtra("com.dj.remix.note.extra.MERGE_AND_DELETE", false) && (filename != null) && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, counting only those for savingFile. Each outcome clears
     * savingFile, so a later save of the same name can start, and then starts a queued loader.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dj.remix.note.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dj.remix.note.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFile)) {
                    // A change made while the save ran is newer than it, and is saved next time.
                    lastSaveTime = saveStartTime;
                    Intent intent2 = new Intent();
                    intent2.setAction("com.dj.remix.note.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.dj.remix.note.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent2);
                    // Cleared after the broadcast so that a save started by a receiver of SAVED is
                    // not refused as a repeat.
                    savingFile = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.dj.remix.note.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dj.remix.note.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the cache stays modified.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.dj.remix.note.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dj.remix.note.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFile)) {
                    // A failed save also leaves lastSaveTime unchanged, so the next saveIfModified
                    // tries again.
                    broadcastError();
                    savingFile = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. SAVED may
     * autoplay and reports DOWNLOADED. Every outcome ends the download's pending state and lowers
     * the count only if the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dj.remix.note.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dj.remix.note.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.dj.remix.note.extra.PATH");

                    if (intent.getBooleanExtra("com.dj.remix.note.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.dj.remix.note.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                ;
                            }
                        }
                    }

                    // Read before removal, so that the count is lowered once for the key.
                    boolean wasPending = isPending(key);

                    if (wasPending) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Sent even when the key was not pending, so listeners always learn of the
                    // recorded download.
                    broadcastDownloaded(key, path);

                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dj.remix.note.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dj.remix.note.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    // Keys that are not pending are ignored, so a duplicate CANCELLED cannot lower
                    // the count twice.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dj.remix.note.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dj.remix.note.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    // As with CANCELLED, only a pending key lowers the count. No error broadcast
                    // is sent for an updater failure.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because the status listener and every receiver send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and above. This one has low importance, is
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel("audio_cache", description, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }


        // A null map or the AudioCacheMap.EMPTY constant is replaced by a map of this instance
        // before the status listener is attached.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
            cacheMap = new AudioCacheMap(mapListener);

        cacheMap.statusListener = cacheStatusListener;

        // The null check keeps a receiver from being registered twice on the same instance.
        // Registering the saver and loader receivers also resets savingFile and loadingFile, so no
        // stale name blocks a new request.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.dj.remix.note.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dj.remix.note.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dj.remix.note.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dj.remix.note.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dj.remix.note.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dj.remix.note.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dj.remix.note.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dj.remix.note.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dj.remix.note.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dj.remix.note.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dj.remix.note.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dj.remix.note.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.dj.remix.note.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dj.remix.note.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dj.remix.note.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Service onBind method
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }


    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast arriving later can reach cacheMap
        // after it is set to null below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map in the static cacheMaps before cacheMap is cleared, so the
        // map stays reachable by its file name.
        saveIfModified();
        if (cacheMap != null) {
            // Detaching the listeners stops a retained map from calling back into this destroyed
            // instance.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * The system calls this method when something else
     * calls startService() with this intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry a non-null action. Unknown actions fall through and do
        // nothing.
        String action = intent.getAction();

        if (action.equals("com.dj.remix.note.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.dj.remix.note.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dj.remix.note.extra.FILENAME");

            // If no filename was provided with the Intent. get the current filename.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;

            // Without ONLY_IF_CHANGED the cache is always saved; with it, only when isModified is
            // true.
            if (!intent.getBooleanExtra("com.dj.remix.note.extra.ONLY_IF_CHANGED", false) || isModified())
                saveCache(filename);
        } else if (action.equals("com.dj.remix.note.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dj.remix.note.extra.FILENAME");

            // If no filename was provided with the Intent. get the current filename.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;

            // An empty name, or the name already loading, is ignored by startLoader.
            startLoader(filename);
        } else if (action.equals("com.dj.remix.note.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.dj.remix.note.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.dj.remix.note.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dj.remix.note.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dj.remix.note.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.dj.remix.note.extra.AUTOPLAY_INTENT");

            // The result of download is not reported back to the sender. Its outcome shows only in
            // the broadcasts.
            download(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.dj.remix.note.AudioCache.action.DELETE")) {
            // Deletion results arrive as DELETED or ERROR broadcasts.
            deleteCachedFile(intent.getStringExtra("com.dj.remix.note.extra.FROM_URI"));
        }

        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }


    /**
     * Returning true makes the system call onRebind when a client binds again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * The task/app was removed from the list of recently started apps.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
