package com.solrevan.nomore;

/**
 * The older classes' name for {@link com.solrevan.nomore.activity.MainActivity}.
 */
public class MainActivity extends com.solrevan.nomore.activity.MainActivity {

	/**
	 * Stand-in for the ad service: the app ships no ad library, so there are no ads to turn off.
	 */
	public void disableAds() {
	}
}
