package com.dj.remix.note;

/** Hands on the app's generated resource arrays. */
final class AppResources {
	private AppResources() {
	}

	static final class StyleableAttrs {
		/** Indices: 0 adjust (flags), 1 heightRatio, 2 ancestor, 3 widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private StyleableAttrs() {
		}
	}
}
