package com.dj.remix.note;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service for downloads that finished after their cache file stopped being current.
 * SET_DOWNLOADED marks KEY cached at PATH in the cache file AUDIO_CACHE_FILENAME and saves it;
 * broadcasts SAVED (with the request's extras: KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.dj.remix.note.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

		String filename = intent.getStringExtra("com.dj.remix.note.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dj.remix.note.extra.KEY");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);

		try {
			if (map == null) map = AudioCacheMap.read(openFileInput(filename));
		} catch (FileNotFoundException e) {
			map = new AudioCacheMap(null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (map != null) {
			map.setPath(key, intent.getStringExtra("com.dj.remix.note.extra.PATH"));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
		}
		save(filename, map, intent, "com.dj.remix.note.AudioCacheUpdater.broadcast.");
	}
}
