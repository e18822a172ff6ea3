/*
 * Tests SettingsActivity opened from the browser menu, and the browser applying the stored
 * settings when it starts. open() starts the browser, loads a known page, taps the settings item,
 * builds SettingsActivity from the intent the browser fired, and clears earlier dialogs. The tests
 * read and write the default SharedPreferences directly. After writing purchase flags they call
 * onPause and onResume so the screen reads the flags again.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final Phone.Session phone = new Phone.Session();

    /**
     * The same default preference store the app uses. Robolectric clears it between tests, so each
     * test starts with defaults.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private SettingsActivity settings;
    private ActivityController<SettingsActivity> controller;

    /** Opens the settings from the browser's menu, as the user does. */
    private void open() {
        MainActivity browser = Phone.start(null);
        // Drops the IntroActivity intent left by the first start, so getNextStartedActivity
        // returns the settings intent.
        shadowOf(browser).clearNextStartedActivities();
        MainActivity.urlEditText.setText("http://current.example/page");
        browser.handleLoadUrl(false, false);
        Phone.tapMenu(browser, R.id.settings_menu_item);
        Intent intent = shadowOf(browser).getNextStartedActivity();
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settings = controller.get();
        // After the reset, dialogTitle returns null until the settings screen shows a dialog of
        // its own.
        ShadowAlertDialog.reset();
    }

    private ToggleButton toggle(int id) {
        return (ToggleButton) settings.findViewById(id);
    }

    private String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null means no dialog has been shown since the last ShadowAlertDialog.reset.
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void opensWithTheStoredSettingsAndTheirDefaults() {
        open();
        // Defaults: autoconnect and analytics are on, the four paid switches are off, and the
        // middle of the three interval buttons is selected.
        assertTrue(toggle(R.id.chromecastAutoconnectToggleBtn).isChecked());
        assertTrue(toggle(R.id.analyticsToggleBtn).isChecked());
        for (int off : new int[]{R.id.playbarToggleBtn, R.id.useragentToggleBtn, R.id.adBlockerToggleBtn, R.id.homepageSaveToggleBtn}) {
            assertFalse(toggle(off).isChecked());
        }
        ViewGroup interval = (ViewGroup) settings.findViewById(R.id.playbarIntervalBtn);
        assertEquals(3, interval.getChildCount());
        assertTrue(interval.getChildAt(1).isSelected());
        assertFalse(interval.getChildAt(0).isSelected());
        assertEquals(settings.getString(R.string.browser_cast_homepage), ((EditText) settings.findViewById(R.id.homepageEditText)).getText().toString());
    }

    @Test
    public void switchesStoreAtOnceOrAskForTheirPurchase() {
        open();
        // The free switches store their new value at once, with no dialog.
        toggle(R.id.analyticsToggleBtn).performClick();
        toggle(R.id.chromecastAutoconnectToggleBtn).performClick();
        assertFalse(prefs.getBoolean("analyticsEnabled", true));
        assertFalse(prefs.getBoolean("autoconnectEnabled", true));

        // Without a purchase, each paid switch stays off and shows the upgrade message. The
        // dialogs are reset before each click so the message checked belongs to that click.
        int[] locked = {R.id.playbarToggleBtn, R.id.useragentToggleBtn, R.id.homepageSaveToggleBtn, R.id.adBlockerToggleBtn};
        for (int id : locked) {
            ShadowAlertDialog.reset();
            toggle(id).performClick();
            assertFalse(toggle(id).isChecked());
            assertEquals(settings.getString(R.string.settings_upgrade_not_purchased_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        ((ViewGroup) settings.findViewById(R.id.playbarIntervalBtn)).getChildAt(2).performClick();
        assertEquals(2, prefs.getInt("playbarInterval", 1));
        assertEquals(settings.getString(R.string.settings_upgrade_not_purchased_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("de.zallarex.video.tv.cast.browser.dlna.iab.IABStoreActivity", shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.getBoolean("playbarEnabled", false) || prefs.getBoolean("useragentEnabled", false)
                || prefs.getBoolean("homepageSaveOnExitEnabled", false) || prefs.getBoolean("adBlockerEnabled", false));

        // Writes the purchase flags, then pauses and resumes the screen so it reads them and
        // unlocks the switches.
        prefs.edit().putBoolean("iabPurchasedPlaybar", true).putBoolean("iabPurchasedUseragent", true)
                .putBoolean("iabPurchasedHomepage", true).putBoolean("iabPurchasedRemoveAdsSilver", true).commit();
        settings.onPause();
        settings.onResume();
        ShadowAlertDialog.reset();
        for (int id : locked) {
            toggle(id).performClick();
            assertTrue(toggle(id).isChecked());
        }
        assertTrue(prefs.getBoolean("playbarEnabled", false) && prefs.getBoolean("useragentEnabled", false)
                && prefs.getBoolean("homepageSaveOnExitEnabled", false) && prefs.getBoolean("adBlockerEnabled", false));
        // The switches are clicked in the order playbar, user agent, homepage, ad blocker. The
        // latest dialog being the user-agent one shows that the last two clicks open no dialog.
        assertEquals(settings.getString(R.string.settings_useragent_toggled_title), dialogTitle());
    }

    @Test
    public void homepageIsLockedWithoutItsPurchaseAndStoredWithIt() {
        open();
        EditText homepage = (EditText) settings.findViewById(R.id.homepageEditText);
        // Without a purchase the homepage field is disabled, and set-current-page only shows a
        // dialog without storing anything.
        assertFalse(homepage.isEnabled());
        settings.findViewById(R.id.homepageSetCurrentPageTextView).performClick();
        assertEquals(settings.getString(R.string.settings_homepage), dialogTitle());
        assertFalse(prefs.contains("homepageSavedUrl"));

        // The premium flag, not the homepage purchase flag, unlocks the field.
        prefs.edit().putBoolean("iabPurchasedPremium", true).commit();
        settings.onPause();
        settings.onResume();
        assertTrue(homepage.isEnabled());
        homepage.setText("https://typed.example/");
        // DONE in the field stores the typed text as it is.
        homepage.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("https://typed.example/", prefs.getString("homepageSavedUrl", null));
        // Recreates the activity and uses the new instance. Set-current-page stores the page that
        // open() loaded.
        settings = controller.recreate().get();
        settings.findViewById(R.id.homepageSetCurrentPageTextView).performClick();
        assertEquals("http://current.example/page", prefs.getString("homepageSavedUrl", null));
        // Restore-default writes the built-in homepage into the preference instead of removing the
        // key.
        settings.findViewById(R.id.homepageRestoreDefaultTextView).performClick();
        assertEquals(settings.getString(R.string.browser_cast_homepage), prefs.getString("homepageSavedUrl", null));
    }

    @Test
    public void clearCacheAndDeleteCookiesConfirm() {
        open();
        CookieManager.getInstance().setCookie("http://current.example/", "session=1");
        // Cookies are deleted at once and a dialog confirms it. Clear-cache only sets a flag and
        // shows its own dialog.
        settings.findViewById(R.id.browserDeleteCookiesTextView).performClick();
        assertNull(CookieManager.getInstance().getCookie("http://current.example/"));
        assertEquals(settings.getString(R.string.settings_browser_delete_cookies), dialogTitle());
        settings.findViewById(R.id.browserClearCacheTextView).performClick();
        assertTrue(prefs.getBoolean("browserClearHistoryFlag", false));
        assertEquals(settings.getString(R.string.settings_browser_clear_cache), dialogTitle());
    }

    @Test
    public void theBrowserAppliesTheStoredSettingsOnResume() throws Exception {
        // All settings are stored before the browser starts. firstAppStart false skips the intro,
        // and save-on-exit with a last-visited URL makes the start load that URL instead of the
        // homepage.
        prefs.edit().putBoolean("firstAppStart", false).putBoolean("iabPurchasedPremium", true).putBoolean("adBlockerEnabled", true)
                .putBoolean("useragentEnabled", true).putBoolean("autoconnectEnabled", false).putBoolean("playbarEnabled", true)
                .putInt("playbarInterval", 2).putString("homepageSavedUrl", "https://home.example/")
                .putBoolean("homepageSaveOnExitEnabled", true).putString("homepageUrlLastVisited", "https://last.example/").commit();
        MainActivity browser = Phone.start(null);
        assertEquals("https://last.example/", Phone.lastLoadedUrl(browser));
        // The checked substring shows that the user-agent setting replaced the web view's user
        // agent string.
        assertTrue(Phone.webView(browser).getSettings().getUserAgentString().contains("Macintosh"));
        // Loads the ad-block lists first. After that, intercepting a request to an ad host returns
        // a replacement response instead of null.
        AdBlockerTest.loadedAdBlocker();
        assertTrue(shadowOf(Phone.webView(browser)).getWebViewClient().shouldInterceptRequest(Phone.webView(browser), BrowserPageTest.get("http://doubleclick.net/a.js")) != null);
        // With autoconnect off, after 3 s the cast-on item is visible instead of a connected
        // state.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(Phone.menuItem(browser, R.id.cast_on_menu_item).isVisible());
        // seekStepSeconds is private, so reflection reads it. An interval setting of 2 gives a 30
        // s step.
        Field step = MainActivity.class.getDeclaredField("seekStepSeconds");
        step.setAccessible(true);
        assertEquals(30, step.getInt(browser));
        Phone.tapMenu(browser, R.id.home_menu_item);
        // The home item loads the saved homepage, not the last-visited page.
        assertEquals("https://home.example/", Phone.lastLoadedUrl(browser));
    }
}
