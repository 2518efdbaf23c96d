package com.dj.remix.note;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Loads a track's audio from the app's assets off the main thread. */
final class AudioLoader {
	/** Answered on the loader's thread: onError first when loading fails, then always onLoaded. */
	interface Callback {
		void onLoaded(SampleContainer sampleContainer);

		/** Code -1: the file can't be opened; -3: it can't be read. */
		void onError(String message, int errorCode);
	}

	private final Context context;

	AudioLoader(Context context) {
		this.context = context.getApplicationContext();
	}

	void load(final AudioItem item, final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SampleContainer container = null;

				try {
					container = new SampleContainer(readAll(context.getAssets().open(item.url)));
				} catch (FileNotFoundException e) {
					callback.onError(e.getMessage(), -1);
				} catch (IOException e) {
					callback.onError(e.getMessage(), -3);
				}
				callback.onLoaded(container);
			}
		}, "AudioLoader").start();
	}

	/** Reads the stream to its end and closes it. */
	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
