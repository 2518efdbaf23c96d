/*
 * Forwards a loaded SampleContainer with its AudioItem to Audio584912.handleLoadResult, and on
 * error stores the message in loadErrorMessage only for status -3 or -1.
 */
package com.dj.remix.note;

final class AudioLoadCallback implements AudioLoader.Callback {
	final Audio584912 owner;
	final AudioItem audioItem;
	
	AudioLoadCallback(Audio584912 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}
	
	@Override
	public final void onLoaded(SampleContainer result) {
		Audio584912.handleLoadResult(owner, audioItem, result);
	}
	
	@Override
	public final void onError(String message, int status) {
		// Any other status leaves the previous message unchanged.
		switch (status) {
		case -3:	
		case -1:	owner.loadErrorMessage = message;							// Keep the message of a load problem
					break;
		}
	}
}
