/*
 * Tests AudioCacheService against a local HTTP server. The tests call onStartCommand directly and
 * also use the controller returned by onBind. Host runs the services the app starts, such as
 * FileDownloader, and records the cache's local broadcasts in order. AsyncTasks run inline, so the
 * work has finished by the time each assertion runs.
 */
package com.dj.remix.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "com.dj.remix.note.extra.";
	/**
	 * Shared by all instances; each new instance raises it, which gives current a fresh name.
	 */
	private static int files;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds back the rest of slow bodies; tearDown releases it, so a waiting server thread cannot
	 * outlive the test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService service;
	private AudioCacheController cache;
	private List<Intent> broadcasts;
	/** Cache file names are new for each test, since the service's table of maps is static. */
	private final String current = "cache" + ++files + ".json";

	@Before
	public void setUp() throws IOException {
		// Makes AsyncTask work run on the thread that submits it, instead of on a background pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port; url() reads back the port it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Routing: .html gives 100 bytes of text/html and .mp3 gives 20000 bytes of
			// audio/mpeg; anything else gets 404. "/slow.mp3" also ends in .mp3, so it is served
			// as audio and held back.
			if (path.endsWith(".html")) respond(exchange, 200, "text/html", new byte[100]);
			else if (path.endsWith(".mp3")) respond(exchange, 200, "audio/mpeg", new byte[20000]);
			else respond(exchange, 404, "text/plain", new byte[1]);
		});
		server.start();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		// The binder yields the controller that a bound client would use.
		cache = ((ServiceBinder<AudioCacheController>) service.onBind(new Intent())).getService();
		broadcasts = Host.record("com.dj.remix.note.AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING",
				"DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED", "ERROR", "LOADED", "SAVED", "DELETED");
	}

	@After
	public void tearDown() {
		// The latch is counted down before the server stops, so a handler waiting in respond can
		// finish its write.
		release.countDown();
		server.stop(0);
		Host.forgetReceivers();
	}

	/** Serves the body; a path under /slow holds back all but its first 8 KiB until release. */
	private void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		// The full length is announced up front, so a client reading a held-back body keeps
		// waiting for the missing bytes.
		exchange.sendResponseHeaders(code, body.length);
		// For /slow.mp3, 8192 of 20000 bytes go out at once. The other 11808 follow only after
		// release, or never if 10 seconds pass first.
		int first = exchange.getRequestURI().getPath().startsWith("/slow") ? 8192 : body.length;
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body, 0, first);
			out.flush();
			if (first < body.length && release.await(10, TimeUnit.SECONDS)) out.write(body, first, body.length - first);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void start(String action, Intent extras) {
		// Every call uses start id 1; Host.idle then runs the broadcasts and other work posted to
		// the main looper.
		service.onStartCommand(extras.setAction("com.dj.remix.note.AudioCache.action." + action), 0, 1);
		Host.idle();
	}

	private void download(String key) throws Exception {
		// Host.runStartedServices then runs the downloader job that the DOWNLOAD start queued.
		start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", key));
		Host.runStartedServices();
	}

	private void setCurrent(String filename) throws Exception {
		// The file is read by a started service, so the services must run before the new map is in
		// place.
		cache.setCurrent(filename);
		Host.runStartedServices();
	}

	private AudioCacheMap readCache(String filename) throws IOException {
		return AudioCacheMap.read(new FileInputStream(app.getFileStreamPath(filename)));
	}

	/** Writes a cache file of these keys, each cached at its path. */
	private void writeCache(String filename, String... keysAndPaths) throws IOException {
		// The arguments come in key, path pairs; each key is marked cached at its path.
		AudioCacheMap map = new AudioCacheMap(null);
		for (int i = 0; i < keysAndPaths.length; i += 2) {
			map.setPath(keysAndPaths[i], keysAndPaths[i + 1]);
			map.setCached(keysAndPaths[i], true);
		}
		map.write(app.openFileOutput(filename, 0));
	}

	@Test
	public void downloadWritesTheFileAndSavesTheCacheWhenTheLastDownloadEnds() throws Exception {
		setCurrent(current);
		broadcasts.clear();
		String key = url("/a.mp3");

		start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", key));
		// The foreground notification is checked right after the start, before the downloader has
		// run.
		assertTrue(shadowOf(service).getLastForegroundNotification() != null);
		Host.runStartedServices();

		File file = new File(cache.getPath(key));
		// The downloaded file lands in the cache map's directory.
		assertEquals(new File(new AudioCacheMap(null).getDirectory()), file.getParentFile());
		assertEquals(20000, file.length());
		assertTrue(cache.isCached(key));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(key).status);
		List<String> actions = Host.actions(broadcasts);
		assertTrue(actions.toString(), actions.indexOf("DOWNLOADING") < actions.indexOf("DOWNLOADED"));
		// Saving the cache comes after the download ends, so SAVED is the last broadcast.
		assertEquals("SAVED", actions.get(actions.size() - 1));
		assertTrue(readCache(current).isCached(key));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void alreadyCachedKeyAnswersAtOnceAndTheNextDownloadStillEndsTheForeground() throws Exception {
		setCurrent(current);
		String first = url("/a.mp3");
		String second = url("/b.mp3");
		download(first);
		broadcasts.clear();

		start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", first));
		// A key that is already cached starts no downloader; the answer, with its path as TO_PATH,
		// arrives as the second broadcast.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("ALREADY_IN_CACHE", Host.actions(broadcasts).get(1));
		assertEquals(cache.getPath(first), broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(first).status);

		download(second);
		// A download after that answer must still be saved and must end the foreground state.
		assertTrue(readCache(current).isCached(second));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String key = url("/slow.mp3");
		start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", key));
		// The downloader is built by hand from the started intent, so the same instance can also
		// receive the cancel intent.
		ServiceController<FileDownloader> downloader =
				Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Polls until the first 8 KiB have arrived and the item reports DOWNLOADING.
		Host.await(() -> cache.getItem(key).status == CacheItem.CacheState.DOWNLOADING);

		cache.cancelDownload(key);
		// The cancel reaches the running downloader as a second start of the same instance;
		// release then lets the held-back bytes through.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		release.countDown();

		Host.await(() -> cache.getItem(key).status == CacheItem.CacheState.CANCELLED);
		// A cancelled download leaves no partial file behind.
		assertFalse(new File(cache.getPath(key)).exists());
		downloader.destroy();
	}

	@Test
	public void refusedTypeAndHttpErrorEndInError() throws Exception {
		// A refused content type and an HTTP error both end in ERROR; the FILE extra of the last
		// broadcast names the cause.
		for (String path : new String[] { "/page.html", "/missing" }) {
			String key = url(path);
			broadcasts.clear();
			download(key);

			assertEquals(CacheItem.CacheState.ERROR, cache.getItem(key).status);
			Intent error = broadcasts.get(broadcasts.size() - 1);
			assertEquals("ERROR", Host.actions(broadcasts).get(broadcasts.size() - 1));
			assertTrue(error.getStringExtra(EXTRA + "FILE"), error.getStringExtra(EXTRA + "FILE").matches(".*(text/html|HTTP 404).*"));
			assertFalse(cache.isCached(key));
		}

		// A download of a cache file that is no longer current, whose map lacks the key, still ends.
		setCurrent(current);
		String key = url("/missing");
		start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", key));
		// The current file is switched while the download is queued, so the map the job finds at
		// the end no longer has the key.
		cache.setCurrent("other" + files + ".json");
		Host.runStartedServices();
		assertFalse(service.isPending(key));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFileOrTellsWhyItCannot() throws Exception {
		File file = new File(app.getFilesDir(), "a.mp3");
		assertTrue(file.createNewFile());
		File folder = new File(app.getFilesDir(), "folder");
		// A folder that still has content cannot be deleted, which gives the case where delete
		// fails.
		assertTrue(new File(folder, "inside").mkdirs());
		writeCache(current, "a", file.getPath(), "b", folder.getPath());
		setCurrent(current);
		broadcasts.clear();

		start("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", "a"));
		Host.idle();
		assertFalse(file.exists());
		assertFalse(cache.isCached("a"));
		assertEquals("DELETED", Host.actions(broadcasts).get(broadcasts.size() - 1));

		start("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", "b"));
		Host.idle();
		Intent error = broadcasts.get(broadcasts.size() - 1);
		assertEquals("Unable to delete " + folder.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// After a failed delete, the key stays cached.
		assertTrue(cache.isCached("b"));
	}

	@Test
	public void saveCacheWritesTheFileUnlessOnlyIfChangedFindsNoChange() throws Exception {
		cache.setItemStatus("k", CacheItem.CacheState.QUEUED);
		// SAVE_CACHE writes the map, including items that have only a status, such as QUEUED.
		start("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", current));
		Host.runStartedServices();
		assertEquals(CacheItem.CacheState.QUEUED, readCache(current).getStatus("k"));
		assertEquals("SAVED", Host.actions(broadcasts).get(1));

		start("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", current).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		// Nothing has changed since the last save, so ONLY_IF_CHANGED starts no job.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void setCurrentLoadsTheFileAndMergesWhatChangedMeanwhile() throws Exception {
		writeCache(current, "a", "/music/a.mp3");
		// Items set before setCurrent and while its load is queued both survive the load's merge.
		cache.setItemStatus("before", CacheItem.CacheState.QUEUED);
		cache.setCurrent(current);
		cache.setItemStatus("meanwhile", CacheItem.CacheState.QUEUED);
		Host.runStartedServices();

		assertTrue(cache.isCached("a"));
		assertEquals("/music/a.mp3", cache.getPath("a"));
		assertTrue(cache.contains("meanwhile"));
		assertTrue(cache.contains("before"));
		assertEquals("LOADED", Host.actions(broadcasts).get(broadcasts.size() - 1));

		broadcasts.clear();
		// A file that does not exist ends in an ERROR broadcast.
		cache.setCurrent("missing.json");
		Host.runStartedServices();
		assertTrue(Host.actions(broadcasts).contains("ERROR"));
	}

	@Test
	public void mergeAndDeleteTakesTheOtherFilesEntriesAndDeletesIt() throws Exception {
		File mine = new File(app.getFilesDir(), "mine.mp3");
		File theirs = new File(app.getFilesDir(), "theirs.mp3");
		assertTrue(mine.createNewFile() && theirs.createNewFile());
		// Both files hold k, each at a different existing file.
		writeCache(current, "a", "/music/a.mp3", "k", mine.getPath());
		writeCache("other.json", "b", "/music/b.mp3", "k", theirs.getPath());
		setCurrent(current);
		broadcasts.clear();

		// The other file's entries are merged in, then that cache file is deleted.
		cache.mergeAndDelete("other.json");
		Host.runStartedServices();
		assertTrue(cache.isCached("a"));
		assertTrue(cache.isCached("b"));
		assertFalse(app.getFileStreamPath("other.json").exists());
		// Both held k with different files: the loaded file's entry stays and the other file goes.
		assertEquals(theirs.getPath(), cache.getPath("k"));
		assertFalse(mine.exists());
		// Exactly two broadcasts: DELETED for the dropped mine.mp3, then LOADED.
		assertEquals(Arrays.asList("DELETED", "LOADED"), Host.actions(broadcasts));
		assertEquals(mine.getPath(), broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
		// A second call for a file already merged starts no job.
		cache.mergeAndDelete("other.json");
		assertNull(shadowOf(app).getNextStartedService());

		// A file that never existed still gets one job, but a second call for the same name starts
		// none.
		cache.mergeAndDelete("gone.json");
		Host.runStartedServices();
		cache.mergeAndDelete("gone.json");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThereAndAutoplays() throws Exception {
		String key = url("/a.mp3");
		String other = "other" + files + ".json";
		setCurrent(current);
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		// The autoplay PendingIntent is fired once the download ends.
		start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", key)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		// The current file changes before the download runs, yet the result is written to the file
		// that was current at the start.
		cache.setCurrent(other);
		broadcasts.clear();
		Host.runStartedServices();

		assertTrue(readCache(current).isCached(key));
		assertFalse(cache.contains(key));
		assertTrue(Host.actions(broadcasts).contains("DOWNLOADED"));
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void boundClientControlsTheCacheAndHearsEachStatusChange() {
		cache.setItemStatus("k", CacheItem.CacheState.QUEUED);
		// The STATUS_CHANGE broadcast is posted to the main looper, so idle is needed before it is
		// recorded.
		Host.idle();

		assertTrue(cache.contains("k"));
		Intent change = broadcasts.get(0);
		assertEquals("STATUS_CHANGE", Host.actions(broadcasts).get(0));
		assertEquals("k", change.getStringExtra(EXTRA + "FILE"));
		assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
	}
}
