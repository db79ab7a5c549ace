/*
 * Static entry point of a video-ad SDK that routes calls to one of three ad-network wrappers:
 * MAIO, NEND or GPA. connect stores the activity, app id, key, zones and listener, then starts a
 * connection through JalveVikConnect. Given the connect response, parseConnectResponse feeds the
 * server data to JalveVikDataManager, which picks the network. loadAds then initializes that
 * network's wrapper with per-zone ids. isReady, showReward and showInterstitial need a completed
 * connect, and each dispatches on the shared adNetType field.
 */
package jp.jalvevik.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.jalvevik.sdk.core.util.AdsLogger;
import jp.jalvevik.sdk.core.util.LogSettings;

public class JalveVik {

	public static final String VERSION = "1.1.1";

	public static final int TYPE_ANDROID = 0;
	public static final int TYPE_UNITY = 1;

	/**
	 * Holds state shared by all static methods. appContext stays null until connect, and the
	 * public methods treat that as "not connected".
	 */
	private static Activity activity;
	private static Context appContext;
	private static JalveVikListener listener;
	private static JalveVikDataManager.AdNetType adNetType;
	private static String appId;
	private static List<String> zoneIds;
	private static String apiKey;
	private static boolean testMode;
	private static String testDeviceId;
	private static String lastErrorMessage;
	private static boolean logEnabled;

	private JalveVik() {
	}

	public static boolean isConnect() {
		if (appContext == null) {
			AdsLogger.log("call first connect.");
			return false;
		}

		return JalveVikConnect.getInstance(appContext).isConnect();
	}

	/**
	 * AdsLogger を初期化
	 */
	private static void initLogger() {
		AdsLogger.setCallback(new AdsLogger.Callback() {
			@Override
			public boolean isLogEnabled() {
				return logEnabled;
			}

			@Override
			public boolean isVerbose() {
				return false;
			}
		});
		AdsLogger.setTag("VideoAdsSdk");
		LogSettings.setIndent(2);
	}

	public static void connect(Activity context,
							   String appIdParam,
							   String apiKeyParam,
							   List<String> zoneIdParams,
							   JalveVikListener listenerParam,
							   int pf_type) {

		// The logger is set up on every call, before the already-connected checks, so logging
		// follows logEnabled even when connect returns early.
		initLogger();

		if (JalveVikConnect.getInstance(context.getApplicationContext()).isConnect()) {
			AdsLogger.log("Already connected.");
			return;
		}

		// A connection already in progress also returns early, keeping the parameters from the
		// first call.
		if (JalveVikConnect.getInstance(context.getApplicationContext()).isConnecting()) {
			return;
		}

		activity = context;
		apiKey = apiKeyParam;
		listener = listenerParam;
		appContext = context.getApplicationContext();
		appId = appIdParam;
		zoneIds = zoneIdParams;

		JalveVikConnect.getInstance(appContext).connect(context,
				appIdParam, apiKeyParam, zoneIdParams, listenerParam, pf_type);
	}

	/**
	 * Each pass increments the manager's media count before re-reading the type, and the method
	 * calls itself while the type stays UNKNOWN. NONE reports every zone to the listener as
	 * unavailable, and any other type loads ads.
	 */
	static void updateMediaType() {
		JalveVikDataManager.getInstance().addMediaCount();
		adNetType = JalveVikDataManager.getInstance().getMediaType();

		if (adNetType == JalveVikDataManager.AdNetType.UNKNOWN) {
			updateMediaType();
		} else if (adNetType == JalveVikDataManager.AdNetType.NONE) {
			for (int i = 0; i < zoneIds.size(); i++) {
				listener.onVideoAdsAvailabilityChange(
						zoneIds.get(i), false);
			}
		} else {
			loadAds();
		}
	}

	static void parseConnectResponse(String params, String vaData) {
		try {
			JSONArray jsonArray = new JSONArray(params);
			JSONObject vaDataObject = new JSONObject(vaData);
			JalveVikDataManager.getInstance().createDataList(appId, zoneIds, jsonArray, vaDataObject);
			adNetType = JalveVikDataManager.getInstance().getMediaType();
		} catch (JSONException e) {

			if (listener != null) {
				AdsLogger.logError(e.getMessage());
				listener
						.onConnectFailed(FailConnectReason.NETWORK);
				return;
			}
		}

		if (adNetType == JalveVikDataManager.AdNetType.UNKNOWN) {
			updateMediaType();
		} else {
			loadAds();
		}
	}

	static void setLastErrorMessage(String message) {
		lastErrorMessage = message;
	}

	public static String getLastErrorMessage() {
		return lastErrorMessage;
	}

	public static void setTestDevice(boolean isAndroidTest, String deviceId) {

		testMode = isAndroidTest;
		testDeviceId = deviceId;
	}

	static boolean isTestMode() {
		return testMode;
	}

	/**
	 * For each network, this builds an id array from dataList in the same order, taking that
	 * network's zone id field from each entry. For example, two entries give a two-element array.
	 */
	private static void loadAds() {
		if (!JalveVikConnect.getInstance(appContext).isConnect()) {
			AdsLogger.log("call first connect.");
			return;
		}

		List<JalveVikData> dataList = JalveVikDataManager.getInstance().getJalveVikDataList();

		if (dataList == null) {
			AdsLogger.log("call first connect.");
			return;
		}

		switch (adNetType) {
			case MAIO:
				// Test mode is forwarded only when it is on; a false testMode is never passed to
				// the wrapper.
				if (testMode) {
					JalveVikMaio.setTestMode(testMode);
				}

				String[] maioIds = new String[dataList.size()];

				for (int i = 0; i < dataList.size(); i++) {
					maioIds[i] = dataList.get(i).maioZoneId;
				}

				JalveVikMaio.initialize(activity, JalveVikDataManager.getInstance().getVideoAdsMaioId(), listener, maioIds);

				break;
			case NEND:
				String[] nendIds = new String[dataList.size()];

				for (int i = 0; i < dataList.size(); i++) {
					nendIds[i] = dataList.get(i).nendZoneId;
				}

				JalveVikNend.initialize(activity, listener, nendIds);
				break;
			case GPA:
				if (testMode) {
					JalveVikGlossom.setTestDevice(testDeviceId);
				}

				String[] gpaIds = new String[dataList.size()];

				for (int i = 0; i < dataList.size(); i++) {
					gpaIds[i] = dataList.get(i).gpaZoneId;
				}

				// The last argument is the number of zones passed to connect, not the size of
				// dataList.
				JalveVikGlossom.initialize(activity, JalveVikDataManager.getInstance().getVideoAdsGpaId(), gpaIds, listener, zoneIds.size());
				break;
		}
	}

	/**
	 * Network types other than NEND, MAIO and GPA leave ready at false.
	 */
	public static boolean isReady(String zoneId) {
		boolean ready = false;
		if (appContext == null || !JalveVikConnect.getInstance(appContext).isConnect()) {
			AdsLogger.log("call first connect.");
			return false;
		}

		switch (adNetType) {
			case NEND:
				ready = JalveVikNend.isReady(zoneId);
				break;
			case MAIO:
				ready = JalveVikMaio.isReady(zoneId);
				break;
			case GPA:
				ready = JalveVikGlossom.isReady(zoneId);
				break;
		}

		return ready;
	}

	public static void showReward(String zoneId) {
		if (appContext == null || !JalveVikConnect.getInstance(appContext).isConnect()) {
			AdsLogger.log("call first connect.");
			return;
		}

		// The zone is looked up by this SDK's own zone id and must be a reward zone. Otherwise a
		// warning is logged and nothing is shown.
		JalveVikData data = ZoneDataFinder.findData(zoneId, JalveVikDataManager.ZoneIdMethodType.JALVEVIK);

		if (data == null || data.getAdType() != JalveVikDataManager.AdType.REWARD) {
			AdsLogger.logWarning("Invalid zoneId");
			return;
		}

		switch (adNetType) {
			case NEND:
				JalveVikNend.show(zoneId);
				break;
			case MAIO:
				JalveVikMaio.show(zoneId);
				break;
			case GPA:
				JalveVikGlossom.showReward(activity, zoneId, listener);
				break;
		}
	}

	public static void showInterstitial(String zoneId) {
		if (appContext == null || !JalveVikConnect.getInstance(appContext).isConnect()) {
			AdsLogger.log("call first connect.");
			return;
		}

		// Same check as showReward but requires an interstitial zone. For NEND and MAIO, both show
		// paths call the same show method.
		JalveVikData data = ZoneDataFinder.findData(zoneId, JalveVikDataManager.ZoneIdMethodType.JALVEVIK);

		if (data == null
				|| data.getAdType() != JalveVikDataManager.AdType.INTERSTITIAL) {
			AdsLogger.logWarning("Invalid zoneId");
			return;
		}

		switch (adNetType) {
			case NEND:
				JalveVikNend.show(zoneId);
				break;
			case MAIO:
				JalveVikMaio.show(zoneId);
				break;
			case GPA:
				JalveVikGlossom.showInterstitial(activity, zoneId, listener);
				break;
		}

	}

	public static String getVersion() {
		return VERSION;
	}
}
