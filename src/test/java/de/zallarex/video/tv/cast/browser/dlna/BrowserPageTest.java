/*
 * Exercises the browser screen's video-link detection, choice dialogs, clipboard copy and ad
 * blocking under Robolectric. Each test calls start(), which launches the activity through Phone
 * and keeps its WebView and that WebView's client. Links then arrive in one of three ways: as
 * requests built by get() and passed to shouldInterceptRequest, as HTML or played sources handed
 * to the JavaScript interface, or directly through supportedVideoFound. Outcomes are read from the
 * movielink status text, the latest dialog, toast or snackbar, and started activities. LocalServer
 * records the paths it receives, in order.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowserPageTest {

    @Rule
    public final Phone.Session phone = new Phone.Session();

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        // Runs before every test and ahead of any start() call, so this happens before the
        // activity is created.
        AdBlockerTest.loadedAdBlocker();
    }

    /**
     * Must run before any helper that touches activity, webView or client, since all three stay
     * null until then. Clearing the started-activity record makes a later getNextStartedActivity()
     * return only an intent the test itself caused.
     */
    private void start() {
        activity = Phone.start(null);
        webView = Phone.webView(activity);
        client = shadowOf(webView).getWebViewClient();
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Builds the smallest request shouldInterceptRequest needs: a GET to the parsed URL with no
     * headers. It is not main-frame, not a redirect and has no gesture.
     */
    static WebResourceRequest get(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * While a link is known this reads tapHere(link); otherwise it reads the
     * browser_no_videolink_found string.
     */
    private String status() {
        return ((TextView) activity.findViewById(R.id.movielink)).getText().toString();
    }

    private String tapHere(String url) {
        return activity.getString(R.string.browser_tap_here_to_cast) + " " + url;
    }

    /**
     * The looper is idled first so posted UI work has run; null means no snackbar text view is on
     * screen.
     */
    private String snackbarText() {
        ShadowLooper.idleMainLooper();
        TextView text = (TextView) activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void requestsForVideosAreDetectedAndProbed() throws Exception {
        start();
        try (LocalServer server = new LocalServer()) {
            // A path ending in .m3u8 is accepted despite its query string. The request passes
            // through with a null response and the status shows it, without any fetch from the
            // local server.
            assertNull(client.shouldInterceptRequest(webView, get("http://cdn.example/v/movie.m3u8?token=1")));
            assertEquals(tapHere("http://cdn.example/v/movie.m3u8?token=1"), status());

            // handleLoadUrl(false, true) runs between cases, and each status check after it
            // expects only the URL probed last.
            activity.handleLoadUrl(false, true);
            // A path with no video extension is fetched from the local server to probe it, so it
            // appears in server.requests.
            client.shouldInterceptRequest(webView, get(server.url("/video/play?id=1")));
            assertEquals(tapHere(server.url("/video/play?id=1")), status());
            activity.handleLoadUrl(false, true);
            client.shouldInterceptRequest(webView, get(server.url("/hls/live")));
            assertEquals(tapHere(server.url("/hls/live")), status());
            activity.handleLoadUrl(false, true);
            client.shouldInterceptRequest(webView, get(server.url("/redirect")));
            // The status names /moved.m3u8, not /redirect, so the probe follows the redirect and
            // reports its target.
            assertEquals(tapHere(server.url("/moved.m3u8")), status());

            activity.handleLoadUrl(false, true);
            client.shouldInterceptRequest(webView, get(server.url("/page")));
            // The stylesheet, the .ts segment and the recaptcha frame are skipped without a fetch:
            // only the four probed paths are recorded. /page is probed but is not a video, so it
            // leaves the no-video status.
            for (String skipped : new String[]{"/style.css", "/seg1.ts?x=1", "/google.com/recaptcha/frame"}) {
                client.shouldInterceptRequest(webView, get(server.url(skipped)));
            }
            assertEquals(java.util.Arrays.asList("/video/play?id=1", "/hls/live", "/redirect", "/page"), server.requests);
            assertEquals(activity.getString(R.string.browser_no_videolink_found), status());
        }
    }

    @Test
    public void twoLinksOfferAChoiceAndTheChosenOneIsCast() throws Exception {
        start();
        Phone.waitFor(() -> Phone.menuItem(activity, R.id.cast_connected_menu_item).isVisible());
        try (LocalServer server = new LocalServer()) {
            activity.supportedVideoFound(server.url("/one.mp4"), false);
            activity.supportedVideoFound(server.url("/two.mp4"), false);
            TextView multiple = (TextView) activity.findViewById(R.id.multiplemovielink);
            assertEquals(View.VISIBLE, multiple.getVisibility());
            multiple.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Three entries: the popup message at index 0 and the two links after it. Clicking
            // index 2 therefore picks /two.mp4, the only path the server is then asked for.
            assertEquals(3, dialog.getListView().getAdapter().getCount());
            assertEquals(activity.getString(R.string.browser_tap_here_to_cast_multiple_popup_msg), dialog.getListView().getAdapter().getItem(0));
            shadowOf(dialog).clickOnItem(2);
            Phone.waitFor(() -> server.requests.contains("/two.mp4"));
            assertEquals(java.util.Collections.singletonList("/two.mp4"), server.requests);
        }
    }

    @Test
    public void pageParsingFindsVideoTagsIframesAndPlayedVideos() throws Exception {
        start();
        // The object registered under "HtmlViewer" is what page script calls; here parseHTML is
        // called on it directly.
        Object html = shadowOf(webView).getJavascriptInterface("HtmlViewer");
        MainActivity.MyJavaScriptInterface page = (MainActivity.MyJavaScriptInterface) html;
        page.parseHTML("https://www.wikipedia.org/", "<html><body><video><source src=\"/media/clip.mp4\" type=\"video/mp4\">"
                + "<source src=\"/media/other.mp4\"></video><iframe src=\"https://player.example/embed/123\"></iframe>"
                + "<iframe src=\"https://ads.example/banner\"></iframe></body></html>");
        // Parsing finishes asynchronously, so the status is polled. It shows the first video
        // source, resolved against the page's origin.
        Phone.waitFor(() -> status().equals(tapHere("https://www.wikipedia.org/media/clip.mp4")));
        assertEquals(tapHere("https://www.wikipedia.org/media/clip.mp4"), status());

        View iframes = activity.findViewById(R.id.iframePopup);
        assertEquals(View.VISIBLE, iframes.getVisibility());
        iframes.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The iframe dialog has two entries; the one at index 1 loads the player embed URL.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("https://player.example/embed/123", Phone.lastLoadedUrl(activity));

        // Neither a blob: source nor an empty source counts as a link; after them the status is
        // back to the no-video text.
        page.videoSrc("blob:https://www.wikipedia.org/1234");
        page.videoSrc("");
        assertEquals(activity.getString(R.string.browser_no_videolink_found), status());
        // A plain http source sets the status and also opens the cast-now dialog.
        page.videoSrc("https://cdn.example/played.mp4");
        assertEquals(tapHere("https://cdn.example/played.mp4"), status());
        assertEquals(activity.getString(R.string.cast_fullscreen_popup_cast_now_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A relative source is resolved against the page's address.
        MainActivity.urlEditText.setText("http://site.example/dir/page.html");
        // Loading the address first makes it the base. The relative "clip.mp4" on
        // ".../dir/page.html" then resolves to ".../dir/clip.mp4", replacing the file name.
        activity.handleLoadUrl(false, false);
        page.parseHTML("http://site.example/dir/page.html", "<html><body><video src=\"clip.mp4\"></video></body></html>");
        Phone.waitFor(() -> !status().equals(activity.getString(R.string.browser_no_videolink_found)));
        assertEquals(tapHere("http://site.example/dir/clip.mp4"), status());
    }

    @Test
    public void longPressCopiesTheLink() {
        start();
        // Before any link is found a long press only shows the not-available toast. Once a link
        // exists, the long press puts exactly that URL in the first clipboard item.
        activity.findViewById(R.id.movielink).performLongClick();
        assertEquals(activity.getString(R.string.browser_videolink_not_available_for_copy), ShadowToast.getTextOfLatestToast());
        activity.supportedVideoFound("https://cdn.example/copy.mp4", false);
        activity.findViewById(R.id.movielink).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://cdn.example/copy.mp4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void enabledAdBlockerBlocksAdsAndLinksUntilTheUserLoadsAnyway() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("adBlockerEnabled", true).commit();
        start();
        WebResourceResponse blocked = client.shouldInterceptRequest(webView, get("http://doubleclick.net/ad.js"));
        // A blocked request gets a non-null response whose body is empty, with read() returning -1
        // at once. A null response, by contrast, lets the request through.
        assertEquals(-1, blocked.getData().read());
        // Navigation to a subdomain of the blocked host is cancelled too (true) and announced by
        // the link-clicked snackbar.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.doubleclick.net/click"));
        assertEquals(activity.getString(R.string.browser_adblocker_snackbar_message_link_clicked), snackbarText());

        // The snackbar action lifts blocking: the same ad request afterwards returns null.
        activity.findViewById(R.id.snackbar_action).performClick();
        assertNull(client.shouldInterceptRequest(webView, get("http://doubleclick.net/ad.js")));
    }

    @Test
    public void manyAdsAndRedirectsShowTheirSnackbarOncePerPage() throws Exception {
        start();
        // Requests 1 to 29 show no snackbar; the 30th shows the ads-and-tracking message.
        for (int i = 1; i < 30; i++) {
            client.shouldInterceptRequest(webView, get("http://doubleclick.net/ad" + i + ".js"));
        }
        assertNull(snackbarText());
        client.shouldInterceptRequest(webView, get("http://doubleclick.net/ad30.js"));
        assertEquals(activity.getString(R.string.browser_adblocker_snackbar_message_ads_tracking), snackbarText());
        activity.findViewById(R.id.snackbar_action).performClick();
        // The snackbar action opens a dialog whose positive button starts IABStoreActivity.
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("de.zallarex.video.tv.cast.browser.dlna.iab.IABStoreActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The purchase flag is committed before the pause/resume cycle, so the resumed activity
        // runs with it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("iabPurchasedRemoveAdsGold", true).commit();
        activity.onPause();
        activity.onResume();
        MainActivity.urlEditText.setText("http://a.example/");
        // With a.example loaded, history steps to a and then to b show no redirection snackbar.
        // Only the third step, to b/next, shows it, after one second of idle time; its action
        // opens SettingsActivity.
        activity.handleLoadUrl(false, false);
        client.doUpdateVisitedHistory(webView, "http://a.example/", false);
        client.doUpdateVisitedHistory(webView, "http://b.example/", false);
        assertFalse(activity.getString(R.string.browser_adblocker_snackbar_message_redirection).equals(snackbarText()));
        client.doUpdateVisitedHistory(webView, "http://b.example/next", false);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.browser_adblocker_snackbar_message_redirection), snackbarText());
        activity.findViewById(R.id.snackbar_action).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
