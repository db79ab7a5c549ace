/*
 * Sits between the SDK and one AdNetwork. A call that comes in with a zone's own id is translated
 * to this network's zone id before it reaches the network. The network's reports are translated
 * back to the zone's own id before they reach the listener.
 */
package jp.jalvevik.sdk;

import standin.AdNetwork;

/**
 * Drives one network's SDK with that network's zone ids, and tells the listener what it reports
 * under the zones' own ids.
 */
class JalveVikNetwork implements AdNetwork.Listener {
	final AdNetwork network;
	private final JalveVikDataManager.ZoneIdMethodType idType;
	/**
	 * Replaced by initialize and by every show, so callbacks go to the listener of the latest such
	 * call.
	 */
	JalveVikListener listener;

	JalveVikNetwork(String name, JalveVikDataManager.ZoneIdMethodType idTypeParam) {
		network = AdNetwork.get(name);
		idType = idTypeParam;
	}

	void initialize(String appId, JalveVikListener listenerParam, String[] zoneIds) {
		listener = listenerParam;
		network.start(appId, zoneIds, this);
	}

	boolean isReady(String zoneId) {
		String networkZoneId = networkZoneId(zoneId);
		// False when no zone from the last connect has this id, or when that zone has no id on
		// this network.
		return networkZoneId != null && network.isReady(networkZoneId);
	}

	void show(String zoneId, JalveVikListener listenerParam) {
		listener = listenerParam;
		String networkZoneId = networkZoneId(zoneId);
		if (networkZoneId != null) {
			network.show(networkZoneId);
		}
	}

	private String networkZoneId(String zoneId) {
		JalveVikData data = ZoneDataFinder.findData(zoneId, JalveVikDataManager.ZoneIdMethodType.JALVEVIK);
		return data == null ? null : data.getZoneId(idType);
	}

	@Override
	public void onAdAvailabilityChange(String networkZoneId, boolean available) {
		listener.onVideoAdsAvailabilityChange(ZoneDataFinder.findData(networkZoneId, idType).zoneId, available);
	}

	@Override
	public void onAdFinished(String networkZoneId, boolean playedToEnd) {
		listener.onVideoAdsFinished(ZoneDataFinder.findData(networkZoneId, idType).zoneId, playedToEnd);
	}
}
