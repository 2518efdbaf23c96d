package com.dj.remix.note;

/** Told of each status change of a cache entry. */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
