/*
 * Covers finding and connecting TVs, casting a found link and retrying it, the play bar, and what
 * stopping the activity does to the servers. setUp stores firstAppStart as false and opens a
 * LocalServer whose request log counts each fetch the TV makes. tearDown closes that server,
 * restores the default locale and clears the system properties that set the listed TVs, a failing
 * connect or the reported duration. castAndWaitForTheQuestion ties a fetch count to the dialog
 * after each attempt, so cast tests step through attempts in order.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import de.zallarex.video.tv.cast.browser.dlna.util.KeepAwakeService;
import com.connectsdk.discovery.DiscoveryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CastingTest {

    @Rule
    public final Phone.Session phone = new Phone.Session();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private MainActivity activity;
    private LocalServer server;
    /**
     * Captured at construction so tearDown can restore it after the test that switches to Arabic.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        prefs.edit().putBoolean("firstAppStart", false).commit();
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.close();
        Locale.setDefault(locale);
        // System properties are JVM-wide and outlive a test. Each one set here must be cleared, or
        // the next test would see the same TVs, connect outcome or duration.
        System.clearProperty(DiscoveryManager.TVS_SETTING);
        System.clearProperty(ConnectableDevice.CONNECT_SETTING);
        System.clearProperty(com.connectsdk.service.DLNAService.DURATION_SETTING);
    }

    private boolean visible(int menuItem) {
        return Phone.menuItem(activity, menuItem).isVisible();
    }

    private void startConnected() throws Exception {
        activity = Phone.start(null);
        Phone.waitFor(() -> visible(R.id.cast_connected_menu_item));
        // Two seconds of idle time let the work after connecting finish. The autoconnect test
        // shows the pending-connect layout hidden after the same wait.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Waits for the TV's fetch number fetches and for the question that follows it. */
    private void castAndWaitForTheQuestion(final int fetches) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Runs up to 100 rounds, each a 50 ms real sleep (giving the server thread time to take
        // the request) plus 100 ms of main-looper time, about 5 s of wall time in all. It stops
        // once the server has at least fetches requests and a dialog other than the one shown
        // before has appeared. The asserts then demand the exact count, so an extra fetch fails.
        for (int i = 0; i < 100 && (server.requests.size() < fetches || ShadowAlertDialog.getLatestAlertDialog() == before); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(fetches, server.requests.size());
        assertEquals(activity.getString(R.string.cast_video_loaded_popup_title), Phone.title());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void autoconnectConnectsTheFoundTvAndItsDialogDisconnects() throws Exception {
        activity = Phone.start(null);
        // The pending-connect layout shows at once and hides after connection plus 2 s of idle
        // time.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pendingConnectInfoLayout).getVisibility());
        Phone.waitFor(() -> visible(R.id.cast_connected_menu_item));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.pendingConnectInfoLayout).getVisibility());

        Phone.tapMenu(activity, R.id.cast_connected_menu_item);
        // The connected item's dialog names the TV. Its positive button disconnects the TV and the
        // menu falls back to the cast-on item.
        assertTrue(Phone.title().startsWith(activity.getString(R.string.cast_lgconnect_connection_established_title) + ": Stand-in TV"));
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        assertFalse(DiscoveryManager.getInstance().getCompatibleDevices().get("Stand-in TV").isConnected());
        Phone.waitFor(() -> visible(R.id.cast_on_menu_item));
        assertTrue(visible(R.id.cast_on_menu_item));
    }

    @Test
    public void withoutAutoconnectThePickerConnectsTheChosenTv() throws Exception {
        // TVS_SETTING is a comma-separated list of names. With autoconnect off both TVs stay
        // unconnected, and picker position 1 connects only Living Room TV.
        System.setProperty(DiscoveryManager.TVS_SETTING, "Kitchen TV, Living Room TV");
        prefs.edit().putBoolean("autoconnectEnabled", false).commit();
        activity = Phone.start(null);
        assertTrue(visible(R.id.cast_on_menu_item));
        Phone.tapMenu(activity, R.id.cast_on_menu_item);
        ListView devices = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(2, devices.getAdapter().getCount());
        devices.performItemClick(null, 1, 1);
        Phone.waitFor(() -> visible(R.id.cast_connected_menu_item));
        assertTrue(DiscoveryManager.getInstance().getCompatibleDevices().get("Living Room TV").isConnected());
        assertFalse(DiscoveryManager.getInstance().getCompatibleDevices().get("Kitchen TV").isConnected());
    }

    @Test
    public void noTvAndAFailedConnectionAreSaid() throws Exception {
        // An empty list means no TV: only the cast-off item shows, and tapping it gives the
        // no-device title.
        System.setProperty(DiscoveryManager.TVS_SETTING, "");
        activity = Phone.start(null);
        assertTrue(visible(R.id.cast_off_menu_item));
        Phone.tapMenu(activity, R.id.cast_off_menu_item);
        assertEquals(activity.getString(R.string.cast_no_dlna_found_title), Phone.title());

        Phone.reset();
        System.setProperty(DiscoveryManager.TVS_SETTING, "Stand-in TV");
        System.setProperty(ConnectableDevice.CONNECT_SETTING, "fail");
        activity = Phone.start(null);
        Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && Phone.title().equals(activity.getString(R.string.cast_lgconnect_device_connection_failed_title)));
        assertEquals(activity.getString(R.string.cast_lgconnect_device_connection_failed_title), Phone.title());
        // The fail setting is cleared before the positive tap, so the retry that tap starts
        // connects.
        System.clearProperty(ConnectableDevice.CONNECT_SETTING);
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        Phone.waitFor(() -> visible(R.id.cast_connected_menu_item));
        assertTrue(visible(R.id.cast_connected_menu_item));
    }

    @Test
    public void tapCastsThenTryAgainGoesThroughTheProxyThenHlsThenFails() throws Exception {
        // The proxy's address keeps ASCII digits whatever the phone's language.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        startConnected();
        String video = server.url("/video/clip.mp4");
        activity.supportedVideoFound(video, false);
        activity.findViewById(R.id.movielink).performClick();
        // The pending-update layout appears as soon as the tap starts the cast.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pendingUpdateInfoLayout).getVisibility());
        castAndWaitForTheQuestion(1);
        assertEquals(activity.getString(R.string.cast_video_loaded_popup_title), Phone.title());
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        // A yes to the loaded question counts one use.
        assertEquals(1, prefs.getInt("usesCount", 0));

        activity.findViewById(R.id.movielink).performClick();
        castAndWaitForTheQuestion(2);
        // Each no starts another attempt that fetches the video once more, so fetches 2, 3 and 4
        // each end in the same question. The third no gives the loading-failed dialog without a
        // fifth fetch. usesCount stays at 1, since only the yes counted.
        Phone.tap(AlertDialog.BUTTON_NEGATIVE);
        castAndWaitForTheQuestion(3);
        Phone.tap(AlertDialog.BUTTON_NEGATIVE);
        castAndWaitForTheQuestion(4);
        assertEquals(activity.getString(R.string.cast_video_loaded_popup_title), Phone.title());
        Phone.tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.cast_video_loading_failed_title), Phone.title());
        assertEquals(4, server.requests.size());
        assertEquals(1, prefs.getInt("usesCount", 0));
    }

    @Test
    public void castWithoutTvOrLinkIsSaid() throws Exception {
        System.setProperty(DiscoveryManager.TVS_SETTING, "");
        activity = Phone.start(null);
        activity.supportedVideoFound(server.url("/video/clip.mp4"), false);
        activity.findViewById(R.id.movielink).performClick();
        // Casting a link with no TV gives the not-connected title. With a TV but no link found, it
        // gives the no-movie-link title.
        assertEquals(activity.getString(R.string.cast_video_not_connected_title), Phone.title());

        Phone.reset();
        System.clearProperty(DiscoveryManager.TVS_SETTING);
        startConnected();
        activity.findViewById(R.id.movielink).performClick();
        assertEquals(activity.getString(R.string.cast_not_movielink_title), Phone.title());
    }

    private boolean proxyRunning() {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 51080)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Test
    public void playBarShowsAndControlsTheTvPlayback() throws Exception {
        prefs.edit().putBoolean("playbarEnabled", true).putInt("playbarInterval", 0).commit();
        startConnected();
        activity.supportedVideoFound(server.url("/video/clip.mp4"), false);
        activity.findViewById(R.id.movielink).performClick();
        castAndWaitForTheQuestion(1);
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // With the play bar enabled and playbarInterval 0, the toolbar replaces the movielink
        // label after the yes answer. The TV reports a 10:00 length before DURATION_SETTING is
        // set.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playToolbarLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.movielink).getVisibility());
        assertEquals("10:00", text(R.id.totalTimeTextview));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playToolbarPauseBtn).getVisibility());

        activity.findViewById(R.id.playToolbarPauseBtn).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playToolbarPlayBtn).getVisibility());
        String paused = text(R.id.currentTimeTextview);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // While paused, the position stays the same across 3 s.
        assertEquals(paused, text(R.id.currentTimeTextview));
        activity.findViewById(R.id.playToolbarForwardBtn).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Forward adds 10 s. For example, a paused "0:05" gives substring(2) "05", so the expected
        // text is "0:15".
        assertEquals("0:" + (Integer.parseInt(paused.substring(2)) + 10), text(R.id.currentTimeTextview));
        activity.findViewById(R.id.playToolbarRewindBtn).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        activity.findViewById(R.id.playToolbarRewindBtn).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Two rewinds bring the position to 0:00.
        assertEquals("0:00", text(R.id.currentTimeTextview));

        android.widget.SeekBar seekBar = (android.widget.SeekBar) activity.findViewById(R.id.playToolbarSeekbar);
        seekBar.setProgress(50);
        // The seek is driven by onStopTrackingTouch, called by hand after setProgress. Progress 50
        // on a 10:00 video lands on 5:00, half the length.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("5:00", text(R.id.currentTimeTextview));
        assertEquals(50, seekBar.getProgress());

        activity.findViewById(R.id.playToolbarPlayBtn).performClick();
        System.setProperty(com.connectsdk.service.DLNAService.DURATION_SETTING, "3725000");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playToolbarPauseBtn).getVisibility());
        // 3725000 ms is 3725 s, shown as "1:02:05" with an hour field. A duration of 0 shows
        // "Live" instead.
        assertEquals("1:02:05", text(R.id.totalTimeTextview));
        System.setProperty(com.connectsdk.service.DLNAService.DURATION_SETTING, "0");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Live", text(R.id.currentTimeTextview));

        activity.findViewById(R.id.playToolbarStopBtn).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Stop hides the whole play toolbar.
        assertEquals(View.GONE, activity.findViewById(R.id.playToolbarLayout).getVisibility());
    }

    @Test
    public void stopEndsTheServersUnlessAProxiedCastIsPending() throws Exception {
        startConnected();
        activity.onPause();
        activity.onStop();
        // A plain stop stops KeepAwakeService and closes the proxy port; coming back reopens the
        // port.
        assertEquals(KeepAwakeService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        Phone.waitFor(() -> !proxyRunning());
        assertFalse(proxyRunning());
        activity.onRestart();
        activity.onStart();
        activity.onResume();
        Phone.waitFor(this::proxyRunning);
        assertTrue(proxyRunning());

        activity.supportedVideoFound(server.url("/video/clip.mp4"), false);
        activity.findViewById(R.id.movielink).performClick();
        castAndWaitForTheQuestion(1);
        Phone.tap(AlertDialog.BUTTON_NEGATIVE);
        castAndWaitForTheQuestion(2);
        activity.onPause();
        // With a retry pending after a no answer, stopping starts KeepAwakeService instead, and
        // the proxy still answers 500 ms later. Resuming then stops the service.
        activity.onStop();
        java.util.List<android.content.Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        assertEquals(KeepAwakeService.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
        Thread.sleep(500);
        assertTrue(proxyRunning());
        activity.onRestart();
        activity.onStart();
        activity.onResume();
        assertEquals(KeepAwakeService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
