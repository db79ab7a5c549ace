/*
 * Singleton that createDataList fills from the connect answer. It keeps the requested zones, the
 * networks' app ids, and the network order with a cursor. getMediaType reads the network at the
 * cursor and addMediaCount moves it on, so callers walk the server's order until they get NONE.
 */
package jp.jalvevik.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.jalvevik.sdk.core.util.AdsLogger;
import jp.jalvevik.sdk.core.util.LogSettings;

/**
 * What the connect response gives: the zones asked for, the networks' app ids, and the networks
 * to try in the server's order.
 */
public class JalveVikDataManager {

	public enum AdNetType {
		MAIO,
		NEND,
		GPA,
		/** A network this SDK does not know; JalveVik moves on to the next. */
		UNKNOWN,
		/** No network is left. */
		NONE
	}

	public enum ZoneIdMethodType {
		JALVEVIK,
		MAIO,
		NEND,
		GPA
	}

	public enum AdType {
		REWARD,
		INTERSTITIAL
	}

	private static final JalveVikDataManager instance = new JalveVikDataManager();

	/**
	 * Null until the first createDataList; ZoneDataFinder treats that as having no zones.
	 */
	private List<JalveVikData> dataList;
	private final List<String> mediaList = new ArrayList<>();
	private int mediaCount;
	private String videoAdsMaioId;
	private String videoAdsGpaId;

	public static JalveVikDataManager getInstance() {
		return instance;
	}

	/**
	 * zones: the server's zone entries; networks: {"order": [network names], "maio_id", "gpa_id"}.
	 * The zones are kept in the order zoneIds asks for them, and the count starts at the first
	 * network.
	 */
	void createDataList(String appId, List<String> zoneIds, JSONArray zones, JSONObject networks) throws JSONException {
		AdsLogger.log(appId + " zones: " + zones.toString(LogSettings.getIndent()));
		List<JalveVikData> list = new ArrayList<>();
		// Zones follow the order of zoneIds: for zoneIds [b, a] and zones [a, b] the list is [b,
		// a]. Zones not asked for are dropped, missing ones are skipped, and an id repeated in
		// zoneIds adds its zone twice.
		for (String zoneId : zoneIds) {
			for (int i = 0; i < zones.length(); i++) {
				if (zoneId.equals(zones.getJSONObject(i).getString("zone_id"))) {
					list.add(new JalveVikData(zones.getJSONObject(i)));
				}
			}
		}
		JSONArray order = networks.getJSONArray("order");
		mediaList.clear();
		for (int i = 0; i < order.length(); i++) {
			mediaList.add(order.getString(i));
		}
		// A new connect restarts the walk at the first network.
		mediaCount = 0;
		videoAdsMaioId = networks.optString("maio_id", null);
		videoAdsGpaId = networks.optString("gpa_id", null);
		// Assigned last, so if parsing throws, the previous zone list stays.
		dataList = list;
	}

	public List<JalveVikData> getJalveVikDataList() {
		return dataList;
	}

	public AdNetType getMediaType() {
		// Example with order [adcolony, maio]: a count of 0 gives UNKNOWN, 1 gives MAIO, and 2 or
		// more gives NONE.
		if (mediaCount >= mediaList.size()) {
			return AdNetType.NONE;
		}
		switch (mediaList.get(mediaCount)) {
			case "maio":
				return AdNetType.MAIO;
			case "nend":
				return AdNetType.NEND;
			case "gpa":
				return AdNetType.GPA;
			default:
				return AdNetType.UNKNOWN;
		}
	}

	public void addMediaCount() {
		mediaCount++;
	}

	public String getVideoAdsMaioId() {
		return videoAdsMaioId;
	}

	public String getVideoAdsGpaId() {
		return videoAdsGpaId;
	}
}
