/*
 * Runs as a started service whose job is to hold a partial wake lock and a high-performance Wi-Fi
 * lock for as long as it lives. Starting it takes both locks through lock, and destroying it
 * releases them through unlock; binding is not supported. Both locks and their managers are
 * created lazily on first use and reused afterwards, and each is acquired only when not already
 * held, so repeated start commands never take a lock twice.
 */
package de.zallarex.video.tv.cast.browser.dlna.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

public class KeepAwakeService extends Service {

    private WakeLock                wakeLock        = null;
    private PowerManager            powerManager    = null;
    private WifiLock                wifiLock        = null;
    private WifiManager             wifiManager     = null;

    public KeepAwakeService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lock();
        // START_STICKY asks the system to recreate the service after it is killed, and the
        // recreated start runs lock again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void lock(){
        if(powerManager == null){
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }
        if(wakeLock == null){
            wakeLock = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK , "VtcWakeLock");
        }
        if(wifiManager == null){
            wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        }
        if(wifiLock == null){
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "VtcWifiLock");
        }
        // Acquire failures are swallowed separately for each lock, so a problem with the wake lock
        // does not stop the Wi-Fi lock from being taken.
        try {
            if(!wakeLock.isHeld()){
                wakeLock.acquire();
            }
        }
        catch (Exception e){
            // Do nothing
        }
        try {
            if(!wifiLock.isHeld()){
                wifiLock.acquire();
            }
        }
        catch (Exception e){
            // Do nothing
        }
    }

    /**
     * Each lock is released only if it was created and is currently held, so calling this before
     * lock or twice in a row does nothing.
     */
    public void unlock(){
        if(wakeLock != null){
            if(wakeLock.isHeld()){
                wakeLock.release();
            }
        }
        if(wifiLock != null){
            if(wifiLock.isHeld()){
                wifiLock.release();
            }
        }
    }

    @Override
    public void onDestroy() {
        unlock();
        super.onDestroy();
    }
}
