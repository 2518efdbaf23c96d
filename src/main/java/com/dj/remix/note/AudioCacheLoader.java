package com.dj.remix.note;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers its map with
 * AudioCacheService.putCacheMap. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dj.remix.note.extra.FILENAME");
		String result = "LOADED";

		try {
			AudioCacheService.putCacheMap(filename, AudioCacheMap.read(openFileInput(filename)));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.dj.remix.note.AudioCacheLoader.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtras(intent));
	}
}
