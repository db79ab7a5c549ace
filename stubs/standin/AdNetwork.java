// Stand-in for the Maio, Nend and Glossom video-ad SDKs (ad networks; not available here): one
// network a name. It loads one ad for each zone it is given and reports it; when shown, the ad plays
// to the end, that is reported, and the next ad loads.
package standin;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdNetwork {

    public interface Listener {
        void onAdAvailabilityChange(String zoneId, boolean available);

        void onAdFinished(String zoneId, boolean playedToEnd);
    }

    private static final Map<String, AdNetwork> networks = new HashMap<>();

    private final Set<String> loaded = new LinkedHashSet<>();
    private Listener listener;
    private boolean testMode;
    private String testDevice;

    public static synchronized AdNetwork get(String name) {
        return networks.computeIfAbsent(name, key -> new AdNetwork());
    }

    /**
     * The appId is ignored and every listed zone loads at once, while the networks' own SDKs
     * identify the app by that id.
     */
    public void start(String appId, String[] zoneIds, Listener listenerParam) {
        listener = listenerParam;
        loaded.clear();
        for (String zoneId : zoneIds) {
            load(zoneId);
        }
    }

    public boolean isReady(String zoneId) {
        return loaded.contains(zoneId);
    }

    public void show(String zoneId) {
        if (loaded.remove(zoneId)) {
            listener.onAdAvailabilityChange(zoneId, false);
            listener.onAdFinished(zoneId, true);
            load(zoneId);
        }
    }

    private void load(String zoneId) {
        if (zoneId != null && loaded.add(zoneId)) {
            listener.onAdAvailabilityChange(zoneId, true);
        }
    }

    public void setTestMode(boolean testModeParam) {
        testMode = testModeParam;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestDevice(String deviceId) {
        testDevice = deviceId;
    }

    public String getTestDevice() {
        return testDevice;
    }
}
