/*
 * Builds an ID3v2.4 tag in memory with four text frames, one for each encoding byte from 0 to 3,
 * followed by audio bytes. It then checks that TrackInfo.read decodes each frame's text.
 */
package com.dj.remix.note;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class TrackInfoTest {
	/** An ID3v2.4 frame: its size is synchsafe, 7 bits a byte. */
	private static void frame(ByteArrayOutputStream tag, String id, int encoding, byte[] text) {
		// The size counts the encoding byte as well as the text.
		int size = text.length + 1;
		tag.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
		// For the 200-byte album the size is 201 = 1×128 + 73, written 0, 0, 1, 73; a plain byte
		// 201 would set the top bit, which synchsafe forbids.
		tag.writeBytes(new byte[] { 0, (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f), 0, 0, (byte) encoding });
		tag.writeBytes(text);
	}

	@Test
	public void readsAVersion4TagWithSynchsafeSizesAndEachTextEncoding() {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		frame(frames, "TIT2", 3, "Ünïcode".getBytes(StandardCharsets.UTF_8));
		// Java's UTF_16 writes a FE FF byte-order mark and big-endian text, and "\0" becomes a
		// two-byte terminator that the reader must drop.
		frame(frames, "TPE1", 1, "Artist\0".getBytes(StandardCharsets.UTF_16));
		frame(frames, "TALB", 0, "A".repeat(200).getBytes(StandardCharsets.ISO_8859_1));
		frame(frames, "TCON", 2, "House".getBytes(StandardCharsets.UTF_16BE));
		int size = frames.size();
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		// This is "ID3", version 4, revision 0, no flags, then a four-byte synchsafe tag size
		// whose two top bytes are zero.
		audio.writeBytes(new byte[] { 'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f) });
		audio.writeBytes(frames.toByteArray());
		// These bytes start with 0xFF and follow the tag, so read must stop at the tag's end.
		audio.writeBytes(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC0 });

		TrackInfo info = TrackInfo.read(audio.toByteArray());
		assertEquals("Ünïcode", info.title);
		assertEquals("Artist", info.artist);
		assertEquals("A".repeat(200), info.album);
		assertEquals("House", info.genre);
	}
}
