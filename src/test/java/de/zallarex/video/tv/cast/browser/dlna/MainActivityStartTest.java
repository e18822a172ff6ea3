/*
 * Checks MainActivity end to end through the Phone helpers: the first and second start, the
 * address bar's load, search and detect paths, menu navigation and Back, incoming view, share and
 * web-search intents, the about screen, and the proxy helper. The Phone.Session rule connects
 * Wi-Fi before each test and clears static state after it. A test that starts the browser twice
 * calls Phone.reset in between, so the second start behaves like a new process while preferences
 * and stored bookmarks stay.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import de.zallarex.video.tv.cast.browser.dlna.util.ProxyTools;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Rule
    public final Phone.Session phone = new Phone.Session();

    @Test
    public void firstStartShowsTheBrowserOpensTheIntroAndSavesBookmarks() {
        // On the first start the browser loads the homepage, starts IntroActivity, and builds a
        // bookmarks manager with two bookmarks.
        MainActivity activity = Phone.start(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.movielink).getVisibility());
        assertEquals(activity.getString(R.string.browser_no_videolink_found), ((TextView) activity.findViewById(R.id.movielink)).getText().toString());
        assertEquals(activity.getString(R.string.browser_cast_homepage), MainActivity.urlEditText.getText().toString());
        assertEquals(activity.getString(R.string.browser_cast_homepage), Phone.lastLoadedUrl(activity));
        assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, BookmarksActivity.bookmarksMgr.root.bookmarks.size());

        // Clearing bookmarksMgr makes the second start load bookmarks again. Still having exactly
        // 2 shows they were stored, not added twice, and the missing intro shows the first start
        // was remembered.
        Phone.reset();
        MainActivity second = Phone.start(null);
        assertEquals(2, BookmarksActivity.bookmarksMgr.root.bookmarks.size());
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void addressBarLoadsSearchesDetectsAndCancels() {
        MainActivity activity = Phone.start(null);
        Phone.tapMenu(activity, R.id.edit_menu_item);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adressLayout).getVisibility());

        MainActivity.urlEditText.setText("example.com");
        MainActivity.urlEditText.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com", Phone.lastLoadedUrl(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.adressLayout).getVisibility());

        // Text with a space is sent as a search. The space is encoded as %20 in the q parameter.
        MainActivity.urlEditText.setText("funny cats");
        MainActivity.urlEditText.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://www.google.com/search?q=funny%20cats", Phone.lastLoadedUrl(activity));

        // A direct video link confirmed with DONE is not loaded in the web view, so the last
        // loaded URL stays the search. The status line shows the tap-to-cast text followed by the
        // link once the posted update has run.
        MainActivity.urlEditText.setText("http://videos.example/clip.mp4");
        MainActivity.urlEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("http://www.google.com/search?q=funny%20cats", Phone.lastLoadedUrl(activity));
        assertEquals(activity.getString(R.string.browser_tap_here_to_cast) + " http://videos.example/clip.mp4",
                ((TextView) activity.findViewById(R.id.movielink)).getText().toString());

        // The delete button empties the field. Cancel closes the layout and puts the current
        // page's URL back into the address bar.
        activity.findViewById(R.id.deleteUrlImageButton).performClick();
        assertEquals("", MainActivity.urlEditText.getText().toString());
        Phone.tapMenu(activity, R.id.edit_menu_item);
        activity.findViewById(R.id.cancelButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.adressLayout).getVisibility());
        assertEquals("http://www.google.com/search?q=funny%20cats", MainActivity.urlEditText.getText().toString());
    }

    @Test
    public void menuNavigatesAndBackWithoutHistoryAsksToQuit() {
        MainActivity activity = Phone.start(null);
        ShadowWebView webView = shadowOf(Phone.webView(activity));
        // Refresh loads whatever the address bar holds, not the web view's own URL.
        MainActivity.urlEditText.setText("http://one.example/");
        Phone.tapMenu(activity, R.id.refresh_menu_item);
        assertEquals("http://one.example/", webView.getLastLoadedUrl());
        // Cancelling a load brings the refresh item back, so the two items take turns.
        Phone.tapMenu(activity, R.id.cancel_loading_menu_item);
        assertTrue(Phone.menuItem(activity, R.id.refresh_menu_item).isVisible());
        Phone.tapMenu(activity, R.id.home_menu_item);
        assertEquals(activity.getString(R.string.browser_cast_homepage), webView.getLastLoadedUrl());

        // Two pushed history entries make canGoBack true, so the back item calls goBack exactly
        // once.
        webView.pushEntryToHistory("http://one.example/");
        webView.pushEntryToHistory("http://two.example/");
        Phone.tapMenu(activity, R.id.back_menu_item);
        assertEquals(1, webView.getGoBackInvocations());
        Phone.tapMenu(activity, R.id.forward_menu_item);
        assertTrue(Phone.webView(activity).canGoBack());

        // After a fresh start there is no history, so Back shows the quit dialog and the activity
        // keeps running.
        Phone.reset();
        activity = Phone.start(null);
        activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.browser_history_back_last_title), shadowOf(quit).getTitle().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void incomingLinksLoadAndBackReturnsToTheCaller() {
        // An ACTION_VIEW intent loads its data URI unchanged.
        MainActivity activity = Phone.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://view.example/page")));
        assertEquals("https://view.example/page", Phone.lastLoadedUrl(activity));

        activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared.example/x"));
        assertEquals("http://shared.example/x", Phone.lastLoadedUrl(activity));
        // First checks that the package manager routes web-search intents to MainActivity, then
        // that the intent's URI is loaded as it is.
        Intent search = new Intent(Intent.ACTION_WEB_SEARCH, Uri.parse("http://search.example.com/find?q=tv"));
        ResolveInfo found = activity.getPackageManager().queryIntentActivities(search, 0).get(0);
        assertEquals(MainActivity.class.getName(), found.activityInfo.name);
        activity.onNewIntent(search);
        assertEquals("http://search.example.com/find?q=tv", Phone.lastLoadedUrl(activity));

        // A browser opened by an incoming link finishes on Back. The identity comparison shows
        // that no new dialog was created.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aboutShowsVersionAndFeedbackAddressAndGoesUp() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0.1", ((TextView) about.findViewById(R.id.textView_about_version)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.textView_adress)).getText().toString()
                .endsWith(about.getString(R.string.feedback_mail_address)));

        // Home-as-up is set on the action bar, and tapping home starts MainActivity.
        assertTrue((about.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setProxySetsTheSystemProxy() {
        MainActivity activity = Phone.start(null);
        try {
            // setProxy returns true and sets the JVM-wide proxy properties. The non-proxy list
            // starts with the loopback entries.
            assertTrue(ProxyTools.setProxy(Phone.webView(activity), "127.0.0.1", 8118, "android.app.Application"));
            assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
            assertEquals("8118", System.getProperty("http.proxyPort"));
            assertTrue(System.getProperty("http.nonProxyHosts").startsWith("localhost|127.0.0.1|*.doubleverify.com|"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            System.clearProperty("https.nonProxyHosts");
        }
    }
}
