package com.dj.remix.note;

/** A track's audio as loaded from its file, tag and frames. */
final class SampleContainer {
	final byte[] data;

	SampleContainer(byte[] data) {
		this.data = data;
	}
}
