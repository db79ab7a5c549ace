/*
 * Callbacks for a failed connect, a zone's ad becoming available or unavailable, and a shown ad
 * ending.
 */
package jp.jalvevik.sdk;

/**
 * What the SDK tells the app. Every call comes on the main thread, with the zone's own id.
 */
public interface JalveVikListener {

	void onConnectFailed(FailConnectReason reason);

	void onVideoAdsAvailabilityChange(String zoneId, boolean isAvailable);

	/**
	 * A shown ad ended; isCompleted is true when it was watched to the end.
	 */
	void onVideoAdsFinished(String zoneId, boolean isCompleted);
}
