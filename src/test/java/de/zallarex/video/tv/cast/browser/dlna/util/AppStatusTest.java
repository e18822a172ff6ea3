/*
 * Tests AppStatus's Wi-Fi check against Robolectric's connectivity manager, whose Wi-Fi entry
 * setWifi forges. A connected network gives true and raises no dialog; a disconnected one gives
 * false and shows the no-Wi-Fi alert on the activity that was passed in.
 */
package de.zallarex.video.tv.cast.browser.dlna.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.zallarex.video.tv.cast.browser.dlna.R;

@RunWith(RobolectricTestRunner.class)
public class AppStatusTest {

    private static void setWifi(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed and coarse states are set to match and availability is always true, so only
        // the connected state differs between the two tests.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void wifiConnectedIsTrueWithoutDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        setWifi(activity, true);
        assertTrue(AppStatus.getInstance(activity).isWifiConnected(activity));
        // ShadowAlertDialog keeps the last alert shown during this test, so null proves that no
        // dialog was raised.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noWifiIsFalseAndShowsTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        setWifi(activity, false);
        assertFalse(AppStatus.getInstance(activity).isWifiConnected(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The title is compared with the string resource rather than with literal text, so the
        // check holds in any language.
        assertEquals(activity.getString(R.string.connection_no_wifi_title), shadowOf(dialog).getTitle().toString());
    }
}
