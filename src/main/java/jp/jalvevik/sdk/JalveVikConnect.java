/*
 * Runs the SDK's connect call. connect marks the instance as connecting and starts a worker
 * thread. That thread POSTs the app id, key, zone ids, platform type and test mode as JSON to the
 * server named by a system property, parses the JSON answer and posts the outcome to the main
 * looper. On success the flags are set and the zones and networks go to JalveVik; on failure the
 * message is stored and onConnectFailed is called.
 */
package jp.jalvevik.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.jalvevik.sdk.core.util.AdsLogger;
import jp.jalvevik.sdk.response.Connection;
import jp.jalvevik.sdk.response.ContentLoader;
import jp.jalvevik.sdk.response.StreamResponse;

/**
 * The connect request to the ad server, one per application context. The request runs off the
 * main thread; its outcome reaches JalveVik and the listener on the main thread.
 */
class JalveVikConnect {

	/**
	 * The system property that holds the ad server's address, for example http://host:port.
	 */
	static final String SERVER_URL_PROPERTY = "jalvevik.server.url";

	/**
	 * Grows by one entry per distinct context and is never pruned; all access goes through the
	 * synchronized getInstance.
	 */
	private static final Map<Context, JalveVikConnect> instances = new HashMap<>();

	/**
	 * Written in callbacks posted to the main thread and read from any thread, hence volatile;
	 * connect stays true after a later failure, since fail leaves it alone.
	 */
	private volatile boolean connect;
	private volatile boolean connecting;

	static synchronized JalveVikConnect getInstance(Context appContext) {
		JalveVikConnect instance = instances.get(appContext);
		if (instance == null) {
			instance = new JalveVikConnect();
			instances.put(appContext, instance);
		}
		return instance;
	}

	boolean isConnect() {
		return connect;
	}

	boolean isConnecting() {
		return connecting;
	}

	void connect(Activity activity, String appId, String apiKey, List<String> zoneIds,
				 JalveVikListener listener, int pfType) {
		connecting = true;
		// Read on the calling thread before the worker starts, so a later change of test mode does
		// not affect this request.
		final boolean testMode = JalveVik.isTestMode();
		new Thread(() -> request(appId, apiKey, zoneIds, listener, pfType, testMode), "JalveVikConnect").start();
	}

	private void request(String appId, String apiKey, List<String> zoneIds,
						 JalveVikListener listener, int pfType, boolean testMode) {
		Handler main = new Handler(Looper.getMainLooper());
		try {
			String server = System.getProperty(SERVER_URL_PROPERTY);
			if (server == null) {
				// An unset property counts as an IOException, so it is reported as NETWORK, not
				// REFUSED.
				throw new IOException("No ad server is set in " + SERVER_URL_PROPERTY);
			}
			JSONObject body = new JSONObject()
					.put("app_id", appId)
					.put("api_key", apiKey)
					.put("zone_ids", new JSONArray(zoneIds))
					.put("pf_type", pfType)
					.put("test_mode", testMode);
			JSONObject answer;
			int statusCode;
			try (StreamResponse response = new Connection(new URL(server + "/connect"))
					.post("application/json", body.toString().getBytes(StandardCharsets.UTF_8))) {
				statusCode = response.getStatusCode();
				// The body is parsed before the status is checked, so a non-JSON error page, say a
				// 500 with HTML, throws JSONException and is reported as NETWORK.
				answer = new JSONObject(response.load(new TextLoader()));
			}
			if (statusCode != 200) {
				// Example: a 403 answer {"error":"bad key"} reports REFUSED with "bad key";
				// without an error field the message is "HTTP 403".
				fail(main, listener, FailConnectReason.REFUSED, answer.optString("error", "HTTP " + statusCode));
				return;
			}
			// A missing zones or networks entry throws JSONException, reported as NETWORK; both
			// parts reach the main thread as strings.
			String zones = answer.getJSONArray("zones").toString();
			String networks = answer.getJSONObject("networks").toString();
			main.post(() -> {
				// The flags change before parseConnectResponse, so code it calls already sees the
				// connection as made.
				connecting = false;
				connect = true;
				JalveVik.parseConnectResponse(zones, networks);
			});
		} catch (IOException | JSONException e) {
			AdsLogger.log(e.getMessage(), e);
			fail(main, listener, FailConnectReason.NETWORK, String.valueOf(e.getMessage()));
		}
	}

	private void fail(Handler main, JalveVikListener listener, FailConnectReason reason, String message) {
		// Posted, so the error message, the log entry and the listener call all happen on the main
		// thread, after any earlier posted state change.
		main.post(() -> {
			connecting = false;
			JalveVik.setLastErrorMessage(message);
			AdsLogger.logError(message);
			listener.onConnectFailed(reason);
		});
	}

	/**
	 * Reads the whole stream as UTF-8 text.
	 */
	private static class TextLoader implements ContentLoader<String> {
		private String content;

		@Override
		public void load(StreamResponse response) throws IOException {
			InputStream in = response.getStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads in 4096-byte chunks until read returns -1 and decodes once at the end, so
			// UTF-8 characters split across chunks stay intact.
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, read);
			}
			content = out.toString("UTF-8");
		}

		@Override
		public String getContent() {
			return content;
		}
	}
}
