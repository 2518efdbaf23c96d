package com.dj.remix.note;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: download URL (the key) to CacheItem. AudioCacheLoader reads it from a cache file
 * and AudioCacheSaver writes it back, as one JSON object keyed by URL.
 */
public class AudioCacheMap {
	/** Told when merge deletes a file of the other map. */
	public interface MapListener {
		void onFileDeleted(String key, String path, boolean completed);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	MapListener listener;
	StatusListener statusListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(MapListener listener) {
		this.listener = listener;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	boolean isCached(String key) {
		return getItem(key).cached;
	}

	void setCached(String key, boolean cached) {
		item(key).cached = cached;
	}

	String getPath(String key) {
		return getItem(key).path;
	}

	void setPath(String key, String path) {
		item(key).path = path;
	}

	CacheItem.CacheState getStatus(String key) {
		return getItem(key).status;
	}

	void setStatus(String key, CacheItem.CacheState status) {
		item(key).status = status;
		if (statusListener != null) statusListener.onStatusChanged(key, status);
	}

	void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/** The folder downloads go to. */
	String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
	}

	/** A path in getDirectory() for the key: its URL's last segment, behind the key's hash. */
	String createPath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	/**
	 * Takes the other map's entries. Where both hold a key with different files, this map's entry
	 * stays and the other's file is deleted, which the listener is told of.
	 */
	void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem mine = items.get(entry.getKey());
			String otherPath = entry.getValue().path;

			if (mine == null) {
				items.put(entry.getKey(), entry.getValue());
			} else if (!otherPath.isEmpty() && !otherPath.equals(mine.path) && new File(otherPath).exists()) {
				boolean deleted = new File(otherPath).delete();
				if (listener != null) listener.onFileDeleted(entry.getKey(), otherPath, deleted);
			}
		}
	}

	static AudioCacheMap read(InputStream in) throws IOException {
		try {
			JSONObject json = new JSONObject(new String(AudioLoader.readAll(in), StandardCharsets.UTF_8));
			AudioCacheMap map = new AudioCacheMap(null);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = map.item(key);
				item.path = entry.getString("path");
				item.cached = entry.getBoolean("cached");
				item.status = CacheItem.CacheState.valueOf(entry.getString("status"));
				item.progress = entry.getInt("progress");
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Not a cache file", e);
		}
	}

	void write(OutputStream out) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("path", item.path).put("cached", item.cached)
						.put("status", item.status.name()).put("progress", item.progress));
			}
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			out.close();
		}
	}
}
