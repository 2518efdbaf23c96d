package com.dj.remix.note;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, sending ACCEPT_HEADER and refusing the
 * UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR,
 * each with the extras of its request. The action CANCEL stops the download of FROM_URI.
 */
public class FileDownloader extends IntentService {
	private static final String CANCEL = "com.dj.remix.note.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.dj.remix.note.FileDownloader.broadcast.";

	/** URIs that a CANCEL asked to stop; added on the main thread, read by the worker thread. */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here, so the cancel reaches a download already running on the worker thread.
		if (intent != null && CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra("com.dj.remix.note.extra.FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra("com.dj.remix.note.extra.FROM_URI");

		// The downloads queued before this cancel have run, so it is done with.
		if (CANCEL.equals(intent.getAction())) {
			cancelled.remove(uri);
			return;
		}
		File file = new File(intent.getStringExtra("com.dj.remix.note.extra.TO_PATH"));
		Intent result = new Intent();

		try {
			if (!cancelled.contains(uri)) download(intent, uri, file);
			result.setAction(BROADCAST + (cancelled.contains(uri) ? "CANCELLED" : "DOWNLOADED"));
		} catch (IOException e) {
			result.setAction(BROADCAST + "ERROR");
			result.putExtra("com.dj.remix.note.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		if (!result.getAction().endsWith("DOWNLOADED")) file.delete();
		broadcast(result, intent);
	}

	private void download(Intent intent, String uri, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();

		try {
			connection.setRequestProperty("Accept", intent.getStringExtra("com.dj.remix.note.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

			String type = connection.getContentType();
			List<String> refused = intent.getStringArrayListExtra("com.dj.remix.note.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null) {
				for (String refusedType : refused) {
					if (type.startsWith(refusedType)) throw new IOException("Unacceptable content type " + type);
				}
			}
			broadcast(new Intent(BROADCAST + "DOWNLOADING"), intent);

			long total = connection.getContentLength();
			long done = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				for (int n; !cancelled.contains(uri) && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					done += n;
					broadcast(new Intent(BROADCAST + "PROGRESS")
							.putExtra("com.dj.remix.note.extra.PROGRESS_BYTES", done)
							.putExtra("com.dj.remix.note.extra.TOTAL_BYTES", total), intent);
				}
			}
		} finally {
			connection.disconnect();
		}
	}

	private void broadcast(Intent broadcast, Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
	}
}
