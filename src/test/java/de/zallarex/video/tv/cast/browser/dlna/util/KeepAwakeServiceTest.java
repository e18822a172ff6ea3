/*
 * Checks that KeepAwakeService takes a wake lock and a Wi-Fi lock when started and releases both
 * when it is destroyed.
 */
package de.zallarex.video.tv.cast.browser.dlna.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class KeepAwakeServiceTest {

    @Test
    public void startHoldsBothLocksAndDestroyReleasesThem() {
        ServiceController<KeepAwakeService> controller = Robolectric.buildService(KeepAwakeService.class).create();
        WifiManager wifiManager = (WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE);
        // Two start commands in a row must still leave exactly one Wi-Fi lock active, so repeated
        // starts must not stack locks.
        controller.startCommand(0, 1).startCommand(0, 2);
        // The newest wake lock is kept before destroy so the same object can be checked afterward.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(1, shadowOf(wifiManager).getActiveLockCount());

        controller.destroy();
        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
    }
}
