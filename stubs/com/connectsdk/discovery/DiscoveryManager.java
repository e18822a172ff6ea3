/*
 * Stand-in for the Connect SDK's discovery (see com.connectsdk.service.DLNAService for the TV):
 * there is no SSDP and no TV here. start() finds the stand-in TVs that the setting
 * connectsdk.standin.tvs (a Java system property) names, comma-separated: one TV by default, none
 * when it is empty. Listeners are called back on the main thread.
 */
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DLNAService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DiscoveryManager {
    public static final String TVS_SETTING = "connectsdk.standin.tvs";

    private static DiscoveryManager instance;

    private final List<DiscoveryManagerListener> listeners = new ArrayList<>();
    private final Map<String, ConnectableDevice> compatibleDevices = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call DiscoveryManager.init(Context) first");
        }
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
    }

    /**
     * Empty here, whereas the Connect SDK registers the service class with the discovery provider.
     */
    public void registerDeviceService(Class<?> deviceService, Class<?> discoveryProvider) {
    }

    public void start() {
        for (String name : System.getProperty(TVS_SETTING, "Stand-in TV").split(",")) {
            name = name.trim();
            if (name.isEmpty() || compatibleDevices.containsKey(name)) {
                continue;
            }
            final ConnectableDevice device = new ConnectableDevice(name, new DLNAService());
            compatibleDevices.put(name, device);
            mainHandler.post(() -> {
                for (DiscoveryManagerListener listener : new ArrayList<>(listeners)) {
                    listener.onDeviceAdded(this, device);
                }
            });
        }
    }

    public void stop() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public Map<String, ConnectableDevice> getCompatibleDevices() {
        return compatibleDevices;
    }
}
