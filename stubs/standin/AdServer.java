// Stand-in for the video-ad SDK's ad server (not available here): a small HTTP server on this
// machine's loopback address. It holds the apps its starter registers and answers POST /connect
// ({"app_id", "api_key", "zone_ids", ...}) with the requested zones and the network data, or
// refuses an unknown app or a wrong key with 403 and {"error"}.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer implements Closeable {
    private final HttpServer server;
    private final Map<String, JSONObject> apps = new ConcurrentHashMap<>();

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/connect", this::connect);
        server.start();
    }

    /**
     * The address for the SDK's jalvevik.server.url setting.
     */
    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /**
     * zones: [{"zone_id", "ad_type" (REWARD or INTERSTITIAL), "maio", "nend", "gpa"}];
     * networks: {"order": [network names, first tried first], "maio_id", "gpa_id"}.
     */
    public void register(String appId, String apiKey, JSONArray zones, JSONObject networks) throws JSONException {
        apps.put(appId, new JSONObject().put("api_key", apiKey).put("zones", zones).put("networks", networks));
    }

    private void connect(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject app = apps.get(request.optString("app_id"));
            if (app == null) {
                status = 403;
                answer.put("error", "unknown app " + request.optString("app_id"));
            } else if (!app.getString("api_key").equals(request.optString("api_key"))) {
                status = 403;
                answer.put("error", "wrong API key");
            } else {
                JSONArray requested = request.getJSONArray("zone_ids");
                JSONArray zones = app.getJSONArray("zones");
                JSONArray found = new JSONArray();
                for (int i = 0; i < zones.length(); i++) {
                    for (int j = 0; j < requested.length(); j++) {
                        if (zones.getJSONObject(i).getString("zone_id").equals(requested.getString(j))) {
                            found.put(zones.getJSONObject(i));
                        }
                    }
                }
                answer.put("zones", found).put("networks", app.getJSONObject("networks"));
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
