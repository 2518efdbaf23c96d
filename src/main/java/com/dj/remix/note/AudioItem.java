package com.dj.remix.note;

/** One track: its file, title, description (extra) and track type. */
final class AudioItem {
	final String url;
	final String title;
	final String extra;
	final String type;

	AudioItem(String url, String title, String extra, String type) {
		this.url = url;
		this.title = title;
		this.extra = extra;
		this.type = type;
	}

	@Override
	public String toString() {
		return title;
	}
}
