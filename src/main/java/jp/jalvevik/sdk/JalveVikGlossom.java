/*
 * Static front for Glossom's network, built on one shared JalveVikNetwork that maps zones through
 * their gpa ids.
 */
package jp.jalvevik.sdk;

import android.app.Activity;

import java.util.Arrays;

/**
 * Glossom's video ads (GPA).
 */
class JalveVikGlossom {
	private static final JalveVikNetwork glossom = new JalveVikNetwork("glossom", JalveVikDataManager.ZoneIdMethodType.GPA);

	static void setTestDevice(String deviceId) {
		glossom.network.setTestDevice(deviceId);
	}

	/**
	 * Loads the first count zone ids.
	 */
	static void initialize(Activity activity, String gpaId, String[] gpaIds, JalveVikListener listener, int count) {
		// Example: a count of 2 with three ids loads the first two. A count above the length loads
		// all of them, and a negative count makes copyOf throw.
		glossom.initialize(gpaId, listener, Arrays.copyOf(gpaIds, Math.min(count, gpaIds.length)));
	}

	static boolean isReady(String zoneId) {
		return glossom.isReady(zoneId);
	}

	static void showReward(Activity activity, String zoneId, JalveVikListener listener) {
		glossom.show(zoneId, listener);
	}

	static void showInterstitial(Activity activity, String zoneId, JalveVikListener listener) {
		glossom.show(zoneId, listener);
	}
}
