/*
 * Shared test helpers that act as the phone. connectWifi uses Robolectric shadows to report a
 * connected Wi-Fi network whose address is 127.0.0.1. start builds MainActivity, and the other
 * methods find its web view and menu items, tap menu items and dialog buttons, and poll a
 * condition. Session ties connectWifi before each test to reset after it. Every helper that
 * changes the UI then idles the main looper, so work the app posted has run before the caller
 * asserts.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.connectsdk.discovery.DiscoveryManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/** The phone's part for tests and the start example: Wi-Fi up, with this machine's loopback address. */
public final class Phone {
    private Phone() {
    }

    public static void connectWifi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers connected network info for TYPE_WIFI, so code that checks the active Wi-Fi
        // connection sees it as up.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // WifiInfo has no public constructor, so the shadow framework creates it. The loopback
        // address is what code asking for the phone's Wi-Fi IP receives.
        WifiInfo wifiInfo = Shadow.newInstanceOf(WifiInfo.class);
        ShadowWifiInfo shadowWifiInfo = Shadow.extract(wifiInfo);
        shadowWifiInfo.setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    /** As a @Rule: the phone's part before each test, and the reset after it. */
    public static class Session extends org.junit.rules.ExternalResource {
        @Override
        protected void before() throws Exception {
            connectWifi();
        }

        @Override
        protected void after() {
            reset();
        }
    }

    /** Launches the browser as the launcher does, or with intent, and lets its first callbacks run. */
    public static MainActivity start(Intent intent) {
        // A null intent means the launcher's MAIN/LAUNCHER intent, the same one ExampleStart
        // builds.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                intent == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static WebView webView(MainActivity activity) {
        // The web view is the first child of the placeholder. getChildAt returns null when the
        // placeholder is empty.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
    }

    public static String lastLoadedUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Taps a menu item of the browser's toolbar. */
    public static void tapMenu(MainActivity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        // Lets the work the menu action posted finish before the caller reads the result.
        ShadowLooper.idleMainLooper();
    }

    public static android.view.MenuItem menuItem(MainActivity activity, int itemId) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
    }

    /** The title of the alert dialog shown last. */
    public static String title() {
        // Expects a dialog to have been shown since the last reset. With none,
        // getLatestAlertDialog gives null and this call throws.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Taps a button of the alert dialog shown last. */
    public static void tap(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until condition holds, for at most 10 s of real time. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 200 rounds × 50 ms sleep is about 10 s. On timeout it returns silently, so callers must
        // check the condition themselves.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Forgets what one launch leaves in static state, so the next starts as a new process would. The
     * local servers stay up: AndroidAsync 2.1.6 can lose the wakeup of a listen or stop posted from
     * another thread and then wait for it forever, so only the tests that stop them do so.
     */
    public static void reset() {
        // Destroys the discovery singleton so that the next start sets up discovery from scratch.
        DiscoveryManager.destroy();
        MainActivity.keepServersAlive = false;
        // Nulling the manager makes the next start build it again from storage, as it does on the
        // first start of a test.
        BookmarksActivity.bookmarksMgr = null;
    }
}
