package com.dj.remix.note;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Title, artist, album and genre, read from the ID3v2 tag at the start of a track's audio. */
final class TrackInfo {
	String title = "";
	String artist = "";
	String album = "";
	String genre = "";

	/** Null when the audio starts with no ID3v2.3 or v2.4 tag. */
	static TrackInfo read(byte[] data) {
		if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3' || data[3] < 3 || data[3] > 4)
			return null;
		boolean v4 = data[3] == 4;
		int end = Math.min(data.length, 10 + size(data, 6, true));
		TrackInfo info = new TrackInfo();

		for (int pos = 10; pos + 10 <= end && data[pos] != 0; ) {
			String id = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
			int start = pos + 10;
			int length = size(data, pos + 4, v4);
			if (length <= 0 || start + length > end) break;

			String text = text(data, start, length);
			if ("TIT2".equals(id)) info.title = text;
			else if ("TPE1".equals(id)) info.artist = text;
			else if ("TALB".equals(id)) info.album = text;
			else if ("TCON".equals(id)) info.genre = text;
			pos = start + length;
		}
		return info;
	}

	/** A big-endian 32-bit size, of 7 bits a byte where synchsafe. */
	private static int size(byte[] data, int pos, boolean synchsafe) {
		int bits = synchsafe ? 7 : 8;
		int size = 0;
		for (int i = 0; i < 4; i++) size = (size << bits) | (data[pos + i] & (synchsafe ? 0x7f : 0xff));
		return size;
	}

	/** A text frame: its first byte names the encoding; trailing NULs are dropped. */
	private static String text(byte[] data, int start, int length) {
		Charset[] encodings = { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8 };
		int encoding = data[start];
		if (encoding < 0 || encoding > 3) return "";
		String text = new String(data, start + 1, length - 1, encodings[encoding]);
		int stop = text.length();
		while (stop > 0 && text.charAt(stop - 1) == 0) stop--;
		return text.substring(0, stop);
	}
}
