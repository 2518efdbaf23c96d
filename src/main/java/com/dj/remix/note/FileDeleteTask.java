package com.dj.remix.note;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given path off the main thread and reports whether it is gone. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleteComplete(boolean isDeleted);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean isDeleted) {
		callback.onDeleteComplete(isDeleted);
	}
}
