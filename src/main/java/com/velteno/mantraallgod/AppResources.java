package com.velteno.mantraallgod;

/**
 * The app's styleables under the names its views read them by.
 */
final class AppResources {

	static final class StyleableResources {

		/** Index 0: the panel's animation duration (res/values/attrs.xml). */
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
