/*
 * Static front for nend's network, mapping zones through their nend ids; it starts the network
 * with a null app id.
 */
package jp.jalvevik.sdk;

import android.app.Activity;

/**
 * Nend's video ads.
 */
class JalveVikNend {
	private static final JalveVikNetwork nend = new JalveVikNetwork("nend", JalveVikDataManager.ZoneIdMethodType.NEND);

	static void initialize(Activity activity, JalveVikListener listener, String[] nendIds) {
		nend.initialize(null, listener, nendIds);
	}

	static boolean isReady(String zoneId) {
		return nend.isReady(zoneId);
	}

	static void show(String zoneId) {
		nend.show(zoneId, nend.listener);
	}
}
