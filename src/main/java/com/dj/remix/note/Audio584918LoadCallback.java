package com.dj.remix.note;

/** Callback for AudioLoader that hands results back to Audio584918. */
final class Audio584918LoadCallback
		implements AudioLoader.Callback {

	private final AudioItem item;
	private final Audio584918 owner;
	
	@Override
	public final void onLoaded(SampleContainer sampleContainer) {
		Audio584918.handleLoadResult(
				this.owner,
				this.item,
				sampleContainer);
	}
	
	/** Constructs a new instance of Audio584918LoadCallback. */
	Audio584918LoadCallback(Audio584918 audio584918, AudioItem audioItem) {
		this.owner = audio584918;
		this.item = audioItem;
	}
	
	@Override
	public final void onError(
			String message,
			int errorCode) {
		
		// Only codes -1 and -3 store the message; any other code is ignored and leaves
		// errorMessage as it was.
		switch (errorCode) {
			case -1:
			case -3: {
				// Keep the message for these error codes.
				owner.errorMessage = message;
				break;
			}
		}
	}
}
