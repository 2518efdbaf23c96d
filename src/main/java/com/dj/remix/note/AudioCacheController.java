/*
 * Declares what a bound client may ask of the audio cache: pick the current cache, queue, start,
 * cancel or delete downloads, merge a cache file, and read or change entries.
 */
package com.dj.remix.note;

import android.app.PendingIntent;

/** The control methods of AudioCacheService, handed to a bound client through ServiceBinder. */
public interface AudioCacheController {
	/**
	 * Every method here but mergeAndDelete takes an entry key; mergeAndDelete takes a cache file
	 * name.
	 */
	void setCurrent(String key);

	boolean queueDownload(String key);

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent);

	void cancelDownload(String key);

	boolean deleteCachedFile(String key);

	void mergeAndDelete(String filename);

	boolean contains(String key);

	boolean isCached(String key);

	void setItemStatus(String key, CacheItem.CacheState status);

	void setItemProgress(String key, int progress);

	void setItemFlag(String key, boolean flag);

	String getPath(String key);

	CacheItem getItem(String key);
}
