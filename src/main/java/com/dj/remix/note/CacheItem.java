package com.dj.remix.note;

/** One entry of the audio cache: where its file is, whether it is cached, and its download state. */
public class CacheItem {
	public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	boolean cached;
	CacheState status = CacheState.READY;
	int progress;

	static CacheItem empty() {
		return new CacheItem();
	}
}
