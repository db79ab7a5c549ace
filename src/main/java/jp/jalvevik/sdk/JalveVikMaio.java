/*
 * Static front for maio's network, built on one shared JalveVikNetwork that maps zones through
 * their maio ids.
 */
package jp.jalvevik.sdk;

import android.app.Activity;

/**
 * Maio's video ads.
 */
class JalveVikMaio {
	private static final JalveVikNetwork maio = new JalveVikNetwork("maio", JalveVikDataManager.ZoneIdMethodType.MAIO);

	static void setTestMode(boolean testMode) {
		maio.network.setTestMode(testMode);
	}

	static void initialize(Activity activity, String maioId, JalveVikListener listener, String[] maioIds) {
		maio.initialize(maioId, listener, maioIds);
	}

	static boolean isReady(String zoneId) {
		return maio.isReady(zoneId);
	}

	static void show(String zoneId) {
		// Reuses the listener stored by initialize; before initialize that listener is null.
		maio.show(zoneId, maio.listener);
	}
}
