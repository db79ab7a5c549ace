/*
 * Robolectric tests of JalveVik's connect, readiness and show calls against a local AdServer. Each
 * test clears the SDK's static context, starts a server, points JalveVikConnect at it and
 * registers zones and a network order. It then connects, polls until the request ends, and
 * compares the listener callbacks gathered in heard, in arrival order, with the expected list.
 */
package jp.jalvevik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AdNetwork;
import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class JalveVikTest {
	/**
	 * The server also knows a zone named other, which is never asked for and so never reported.
	 */
	private static final List<String> ZONES = Arrays.asList("reward-1", "inter-1");

	private final List<String> heard = new ArrayList<>();
	private final JalveVikListener listener = new JalveVikListener() {
		@Override
		public void onConnectFailed(FailConnectReason reason) {
			heard.add("failed " + reason);
		}

		@Override
		public void onVideoAdsAvailabilityChange(String zoneId, boolean isAvailable) {
			heard.add(zoneId + (isAvailable ? " available" : " unavailable"));
		}

		@Override
		public void onVideoAdsFinished(String zoneId, boolean isCompleted) {
			heard.add(zoneId + (isCompleted ? " watched" : " skipped"));
		}
	};
	private AdServer server;
	private Activity activity;

	@Before
	public void startServer() throws Exception {
		// JalveVik keeps the last test's application context; a new test starts unconnected.
		Field appContext = JalveVik.class.getDeclaredField("appContext");
		appContext.setAccessible(true);
		// set(null, null) works because the field is static; if appContext is renamed in JalveVik,
		// every test fails here.
		appContext.set(null, null);
		server = new AdServer();
		// System properties outlive a test, so this also undoes the closed-port URL the last test
		// may leave behind.
		System.setProperty(JalveVikConnect.SERVER_URL_PROPERTY, server.getUrl());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.close();
	}

	private void register(String... networkOrder) throws Exception {
		JSONArray zones = new JSONArray()
				.put(new JSONObject().put("zone_id", "reward-1").put("ad_type", "REWARD")
						.put("maio", "m-r").put("nend", "n-r").put("gpa", "g-r"))
				.put(new JSONObject().put("zone_id", "inter-1").put("ad_type", "INTERSTITIAL")
						.put("maio", "m-i").put("nend", "n-i").put("gpa", "g-i"))
				.put(new JSONObject().put("zone_id", "other").put("ad_type", "REWARD"));
		JSONObject networks = new JSONObject().put("order", new JSONArray(Arrays.asList(networkOrder)))
				.put("maio_id", "maio-app").put("gpa_id", "gpa-app");
		server.register("app-1", "key-1", zones, networks);
	}

	private void connect(String apiKey) throws Exception {
		JalveVik.connect(activity, "app-1", apiKey, ZONES, listener, JalveVik.TYPE_UNITY);
		JalveVikConnect request = JalveVikConnect.getInstance(activity.getApplicationContext());
		// Up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so callbacks
		// posted to it run. On timeout the loop just ends, and the assertions that follow fail.
		for (int i = 0; i < 500 && request.isConnecting(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void connectSkipsAnUnknownNetworkAndReportsEachZone() throws Exception {
		// adcolony comes first in the order but is skipped, so maio serves and both asked zones
		// report available, in ZONES order.
		register("adcolony", "maio");

		connect("key-1");

		assertTrue(JalveVik.isConnect());
		assertEquals(Arrays.asList("reward-1 available", "inter-1 available"), heard);
		assertTrue(JalveVik.isReady("reward-1"));
		assertFalse(JalveVik.isReady("other"));
		assertEquals("1.1.1", JalveVik.getVersion());

		// Connecting again while connected starts no new request, even with another zone list.
		JalveVik.connect(activity, "app-1", "key-1", Arrays.asList("other"), listener, JalveVik.TYPE_UNITY);
		assertFalse(JalveVikConnect.getInstance(activity.getApplicationContext()).isConnecting());
	}

	@Test
	public void noNetworkLeftReportsEveryZoneUnavailable() throws Exception {
		register("adcolony");

		connect("key-1");

		assertEquals(Arrays.asList("reward-1 unavailable", "inter-1 unavailable"), heard);
		assertFalse(JalveVik.isReady("reward-1"));
	}

	@Test
	public void maioShowsOnlyAZoneOfTheAskedTypeInTestMode() throws Exception {
		register("maio", "nend");
		// Test mode is off before the connect, so the check at the end shows setTestDevice turned
		// it on.
		AdNetwork.get("maio").setTestMode(false);
		JalveVik.setTestDevice(true, "device-9");
		connect("key-1");
		heard.clear();

		// reward-1 is a REWARD zone, so an interstitial show there does nothing and reports
		// nothing.
		JalveVik.showInterstitial("reward-1");
		assertEquals(Arrays.asList(), heard);

		JalveVik.showReward("reward-1");
		// The zone goes unavailable while shown, finishes as watched and reports available again.
		// The list is checked without idling the looper, so all three are heard by the time
		// showReward returns.
		assertEquals(Arrays.asList("reward-1 unavailable", "reward-1 watched", "reward-1 available"), heard);
		assertTrue(AdNetwork.get("maio").isTestMode());
	}

	@Test
	public void nendLoadsAndShows() throws Exception {
		register("nend");
		connect("key-1");
		heard.clear();

		assertTrue(JalveVik.isReady("inter-1"));
		JalveVik.showInterstitial("inter-1");

		assertEquals(Arrays.asList("inter-1 unavailable", "inter-1 watched", "inter-1 available"), heard);
	}

	@Test
	public void glossomLoadsAndShowsWithTheTestDevice() throws Exception {
		register("gpa");
		// The network registered as gpa is the AdNetwork named glossom here; clearing its device
		// first shows the final value came from setTestDevice.
		AdNetwork.get("glossom").setTestDevice(null);
		JalveVik.setTestDevice(true, "device-9");
		connect("key-1");
		heard.clear();

		JalveVik.showReward("reward-1");
		JalveVik.showInterstitial("inter-1");

		assertEquals(Arrays.asList("reward-1 unavailable", "reward-1 watched", "reward-1 available",
				"inter-1 unavailable", "inter-1 watched", "inter-1 available"), heard);
		assertEquals("device-9", AdNetwork.get("glossom").getTestDevice());
	}

	@Test
	public void callsBeforeConnectDoNothing() {
		assertFalse(JalveVik.isConnect());
		assertFalse(JalveVik.isReady("reward-1"));
		JalveVik.showReward("reward-1");
		JalveVik.showInterstitial("inter-1");
		assertEquals(Arrays.asList(), heard);
	}

	@Test
	public void refusedOrUnreachableServerFailsTheConnect() throws Exception {
		register("maio");
		connect("wrong-key");
		// key-1 is the registered key, so the server refuses this one and its reason becomes the
		// last error message.
		assertEquals(Arrays.asList("failed REFUSED"), heard);
		assertEquals("wrong API key", JalveVik.getLastErrorMessage());
		assertFalse(JalveVik.isConnect());

		int closedPort;
		// Port 0 binds a free port that closes with the try, so nothing listens there and this
		// connect fails with NETWORK. heard was not cleared, so both failures are listed.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty(JalveVikConnect.SERVER_URL_PROPERTY, "http://localhost:" + closedPort);
		connect("key-1");
		assertEquals(Arrays.asList("failed REFUSED", "failed NETWORK"), heard);
		assertTrue(JalveVik.getLastErrorMessage().contains("Connection refused"));
	}
}
