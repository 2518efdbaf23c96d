package com.dj.remix.note;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service that writes the map registered under FILENAME
 * (AudioCacheService.getCacheMap) to that file in the app's private files. Broadcasts SAVED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dj.remix.note.extra.FILENAME");

		save(filename, AudioCacheService.getCacheMap(filename), intent, "com.dj.remix.note.AudioCacheSaver.broadcast.");
	}

	/** Writes the map in the foreground, then broadcasts SAVED or ERROR with the request's extras. */
	final void save(String filename, AudioCacheMap map, Intent request, String broadcastPrefix) {
		startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setContentTitle(getString(R.string.app_name))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
		String result = "SAVED";

		try {
			if (map == null) throw new FileNotFoundException("No cache map for " + filename);
			map.write(openFileOutput(filename, MODE_PRIVATE));
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(broadcastPrefix + result)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtras(request));
		stopForeground(true);
	}
}
