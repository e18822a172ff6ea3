/*
 * Stand-in for the Connect SDK (see com.connectsdk.service.DLNAService): a stand-in TV found by
 * discovery. Connecting makes it ready, unless the setting connectsdk.standin.connect (a Java
 * system property) is "fail": then every connection fails. Listeners are called back on the main
 * thread.
 */
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.DLNAService;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice {
    public static final String CONNECT_SETTING = "connectsdk.standin.connect";

    private final String friendlyName;
    private final DLNAService service;
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public ConnectableDevice(String friendlyName, DLNAService service) {
        this.friendlyName = friendlyName;
        this.service = service;
    }

    public void connect() {
        mainHandler.post(() -> {
            if ("fail".equals(System.getProperty(CONNECT_SETTING))) {
                for (ConnectableDeviceListener listener : listeners) {
                    listener.onConnectionFailed(this, new ServiceCommandError(friendlyName + " did not answer"));
                }
            } else {
                connected = true;
                for (ConnectableDeviceListener listener : listeners) {
                    listener.onDeviceReady(this);
                }
            }
        });
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            mainHandler.post(() -> {
                for (ConnectableDeviceListener listener : listeners) {
                    listener.onDeviceDisconnected(this);
                }
            });
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * The model name and number are fixed values here, whereas the Connect SDK reports those that
     * the TV announced during discovery.
     */
    public String getModelName() {
        return "Stand-in DLNA TV";
    }

    public String getModelNumber() {
        return "1";
    }

    public MediaPlayer getMediaPlayer() {
        return service;
    }

    public <T> T getCapability(Class<T> capability) {
        return capability.isInstance(service) ? capability.cast(service) : null;
    }

    @Override
    public String toString() {
        return friendlyName;
    }
}
