/*
 * Robolectric tests of the browser's WebView clients. They cover how link URLs are routed to other
 * apps or dialogs, HTTP login prompts, SSL error dialogs, suppressed page dialogs and the
 * fullscreen video view. Each test takes the WebViewClient or WebChromeClient that MainActivity
 * installed and calls its callbacks directly. It then reads started intents, the latest dialog or
 * the last loaded URL. Flags are changed through the default preferences, followed by onPause and
 * onResume, after which the tests expect the new behaviour.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserLinksTest {

    @Rule
    public final Phone.Session phone = new Phone.Session();

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    /**
     * Records handler and callback calls in order, for the assertions at the end of each test.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Phone.start(null);
        webView = Phone.webView(activity);
        client = shadowOf(webView).getWebViewClient();
        // Clears the intents started during launch, so started() returns only what the test itself
        // triggered.
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Returns and consumes the oldest intent not yet read, or null when none was started.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void specialLinksGoToTheirApps() throws Exception {
        // The shop link opens the in-app store screen instead of loading in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://video-tv-cast.com/shop"));
        assertEquals("de.zallarex.video.tv.cast.browser.dlna.iab.IABStoreActivity", started().getComponent().getClassName());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=com.other.app"));
        // Without the ad blocker purchase, a store link starts nothing and shows the ad blocker
        // info dialog instead.
        assertNull(started());
        assertEquals(activity.getString(R.string.browser_adblocker_info_title), Phone.title());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("iabPurchasedAdBlocker", true).commit();
        activity.onPause();
        activity.onResume();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=com.other.app"));
        // Once the ad blocker is bought, the web store link is rewritten to a market URI with the
        // same id.
        assertEquals("market://details?id=com.other.app", started().getDataString());

        // Maps, mail and phone links are handed on unchanged, and each one is consumed.
        for (String app : new String[]{"https://maps.google.com/?q=Berlin", "mailto:someone@example.com", "tel:+49301234"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, app));
            assertEquals(app, started().getDataString());
        }
        // Both intent forms, with or without the Intent fragment, end as the same https maps URL.
        for (String maps : new String[]{"intent://maps.google.com/?q=Paris#Intent;scheme=https;end", "intent://maps.google.com/?q=Paris"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, maps));
            assertEquals("https://maps.google.com/?q=Paris", started().getDataString());
        }
        // An rtmp link shows the cast failure dialog.
        assertTrue(client.shouldOverrideUrlLoading(webView, "rtmp://live.example/stream"));
        assertEquals(activity.getString(R.string.cast_video_loading_failed_title), Phone.title());

        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=http%3A%2F%2Ffallback.example%2F;end";
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        // With no app for the intent, the URL-encoded fallback is decoded and loaded in the
        // browser.
        assertEquals("http://fallback.example/", Phone.lastLoadedUrl(activity));
        // The registered intent must match what the browser resolves, so it is parsed the same
        // way, made browsable and has its selector cleared.
        Intent app = Intent.parseUri(link, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE);
        app.setSelector(null);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.example.scanner";
        scanner.activityInfo.name = "Scanner";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(app, scanner);
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        // Once an app resolves the intent, that app starts with the intent's own scheme and the
        // fallback is not used.
        assertEquals("zxing://scan/", started().getDataString());

        // Video site links load in the WebView and switch the user agent: the first to a phone
        // one, the next to a desktop one.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.youtube.com/watch?v=1"));
        assertEquals("https://www.youtube.com/watch?v=1", Phone.lastLoadedUrl(activity));
        assertTrue(webView.getSettings().getUserAgentString().contains("iPhone"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://vimeo.com/1"));
        assertTrue(webView.getSettings().getUserAgentString().contains("Macintosh"));
    }

    @Test
    public void httpAuthAsksAndSignsInTrimmedOrCancels() {
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                calls.add(username + "/" + password);
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        };
        client.onReceivedHttpAuthRequest(webView, handler, "secure.example", "realm");
        // The auth dialog's view holds the user field at child 0 and the password field at child
        // 1.
        LinearLayout fields = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) fields.getChildAt(0)).setText(" user ");
        ((EditText) fields.getChildAt(1)).setText("secret  ");
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        client.onReceivedHttpAuthRequest(webView, handler, "secure.example", "realm");
        Phone.tap(AlertDialog.BUTTON_NEGATIVE);
        // The positive button passes trimmed values to proceed; the negative one calls cancel.
        assertEquals(java.util.Arrays.asList("user/secret", "cancel"), calls);
    }

    @Test
    public void sslErrorsShowTheirKindAndProceedOrCancel() {
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.add("proceed");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        };
        // One day in milliseconds, 86,400,000, used to place the certificate validity windows
        // around now.
        long day = 24L * 3600 * 1000;
        Date now = new Date();
        SslCertificate valid = new SslCertificate("CN=other.example", "CN=ca", new Date(now.getTime() - day), new Date(now.getTime() + day));
        SslCertificate expired = new SslCertificate("CN=x", "CN=ca", new Date(now.getTime() - 2 * day), new Date(now.getTime() - day));
        SslCertificate future = new SslCertificate("CN=x", "CN=ca", new Date(now.getTime() + day), new Date(now.getTime() + 2 * day));
        // Each row holds the error kind, the certificate and the expected title; for a date error,
        // the certificate's dates decide between expired and not yet valid.
        Object[][] cases = {{SslError.SSL_UNTRUSTED, valid, R.string.sslUntrustedTitle},
                {SslError.SSL_IDMISMATCH, valid, R.string.sslIdMismatchTitle},
                {SslError.SSL_DATE_INVALID, expired, R.string.sslExpiredTitle},
                {SslError.SSL_DATE_INVALID, future, R.string.sslNotYetValidTitle}};
        for (Object[] c : cases) {
            client.onReceivedSslError(webView, handler, new SslError((Integer) c[0], (SslCertificate) c[1], "https://site.example/"));
            assertEquals(activity.getString((Integer) c[2]), Phone.title());
        }
        // The latest dialog is the one for the not-yet-valid case, and its message names the
        // failing URL.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("https://site.example/"));
        // Only the latest dialog is answered, so calls gets one proceed from it and the earlier
        // dialogs add nothing.
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, valid, "https://site.example/"));
        Phone.tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(java.util.Arrays.asList("proceed", "cancel"), calls);
    }

    @Test
    public void pageDialogsAreSuppressedWithTheAdBlockerInformation() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // One receiver serves all results, so calls shows which results reached it.
        JsResult.ResultReceiver receiver = result -> calls.add("confirmed");
        JsResult alert = new JsResult(receiver);
        JsResult confirm = new JsResult(receiver);
        // The browser handles a page alert itself and shows the ad blocker info dialog carrying
        // the page's message.
        assertTrue(chrome.onJsAlert(webView, "https://site.example/", "You won!", alert));
        assertEquals(activity.getString(R.string.browser_adblocker_info_title), Phone.title());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("You won!"));
        assertTrue(chrome.onJsConfirm(webView, "https://site.example/", "Sure?", confirm));
        // The alert and confirm results are cancelled, while the before-unload result is
        // confirmed; that is the only call the receiver gets.
        assertTrue(shadowOf(alert).wasCancelled() && shadowOf(confirm).wasCancelled());
        assertTrue(chrome.onJsBeforeUnload(webView, "https://site.example/", "Leave?", new JsResult(receiver)));
        assertEquals(java.util.Collections.singletonList("confirmed"), calls);

        // With the ad blocker enabled, an alert is still swallowed but no new dialog appears.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("adBlockerEnabled", true).commit();
        activity.onPause();
        activity.onResume();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chrome.onJsAlert(webView, "https://site.example/", "Again", new JsResult(receiver)));
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fullscreenVideoShowsOnBlackAndEndsByBackCompletionOrHide() {
        final WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        // The three ways out of fullscreen: a back press, the video finishing, and the page hiding
        // the view.
        Runnable[] ends = {activity::onBackPressed, () -> ((MainActivity.VideoChromeClient) chrome).onCompletion(null), chrome::onHideCustomView};
        for (Runnable end : ends) {
            FrameLayout video = new FrameLayout(activity);
            // Showing adds one child to the decor view, a container that holds the video.
            chrome.onShowCustomView(video, () -> calls.add("hidden"));
            assertEquals(children + 1, decor.getChildCount());
            assertTrue(video.getParent().getParent() == decor);
            end.run();
            // Each ending removes that child and calls the page's callback once, giving three
            // calls in all.
            assertEquals(children, decor.getChildCount());
        }
        assertEquals(3, calls.size());
        // A back press during fullscreen only leaves fullscreen and doesn't finish the activity.
        assertFalse(activity.isFinishing());
    }
}
