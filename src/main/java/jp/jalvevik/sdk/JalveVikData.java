/*
 * Parses one zone entry of the connect answer into immutable fields, and returns the zone's id for
 * whichever kind of id is asked.
 */
package jp.jalvevik.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One zone: its own id, its ad type and its zone id on each network (null where the network
 * has none).
 */
public class JalveVikData {
	public final String zoneId;
	public final String maioZoneId;
	public final String nendZoneId;
	public final String gpaZoneId;
	private final JalveVikDataManager.AdType adType;

	/**
	 * zone: {"zone_id", "ad_type" (REWARD or INTERSTITIAL), "maio", "nend", "gpa"} as the ad server
	 * sends it.
	 */
	JalveVikData(JSONObject zone) throws JSONException {
		zoneId = zone.getString("zone_id");
		// An ad_type other than REWARD or INTERSTITIAL makes valueOf throw
		// IllegalArgumentException, not JSONException.
		adType = JalveVikDataManager.AdType.valueOf(zone.getString("ad_type"));
		maioZoneId = zone.optString("maio", null);
		nendZoneId = zone.optString("nend", null);
		gpaZoneId = zone.optString("gpa", null);
	}

	public JalveVikDataManager.AdType getAdType() {
		return adType;
	}

	String getZoneId(JalveVikDataManager.ZoneIdMethodType type) {
		switch (type) {
			case MAIO:
				return maioZoneId;
			case NEND:
				return nendZoneId;
			case GPA:
				return gpaZoneId;
			default:
				// JALVEVIK falls here and gives the zone's own id.
				return zoneId;
		}
	}
}
