/*
 * Scans the connected zones in order for the first whose id of the given kind equals id; returns
 * null before connect, for a null id, or when nothing matches.
 */
package jp.jalvevik.sdk;

import java.util.List;

public class ZoneDataFinder {

	/**
	 * The zone whose id of the given kind is id, or null when connect has not given one.
	 */
	public static JalveVikData findData(String id, JalveVikDataManager.ZoneIdMethodType type) {
		List<JalveVikData> dataList = JalveVikDataManager.getInstance().getJalveVikDataList();
		if (dataList == null || id == null) {
			return null;
		}
		for (JalveVikData data : dataList) {
			if (id.equals(data.getZoneId(type))) {
				return data;
			}
		}
		return null;
	}
}
