/*
 * Checks the menu's feedback and rate items, the rating or sponsor prompt chosen from the stored
 * use count, banner and interstitial handling, and analytics hits. start() waits for a connected
 * TV and clears recorded activities. resume() pauses and resumes the activity so it rereads
 * preferences, then resets the dialog record so getLatestAlertDialog() sees only dialogs shown
 * afterwards. Preferences are written with commit(), so each value is stored before the next call
 * reads it.
 */
package de.zallarex.video.tv.cast.browser.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubInterstitial;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrowserPromptsTest {

    @Rule
    public final Phone.Session phone = new Phone.Session();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private MainActivity activity;

    private void start() throws Exception {
        activity = Phone.start(null);
        Phone.waitFor(() -> Phone.menuItem(activity, R.id.cast_connected_menu_item).isVisible());
        shadowOf(activity).clearNextStartedActivities();
    }

    private void resume() {
        activity.onPause();
        activity.onResume();
        ShadowAlertDialog.reset();
    }

    /**
     * Fails unless the next started activity is a chooser, then returns the intent wrapped inside
     * it.
     */
    private Intent mail() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private Tracker tracker() {
        return ((CastBrowserApplication) activity.getApplication()).getDefaultTracker();
    }

    @Test
    public void feedbackAndRateItemsOpenTheMailOrTheStore() throws Exception {
        start();
        Phone.tapMenu(activity, R.id.feedback_menu_item);
        Intent mail = mail();
        // The subject carries the app name, version and entry point. The body carries the device's
        // manufacturer and model and the connected TV's name.
        assertEquals("VTC Video & TV Cast 1.0.1 - Feedback Menu", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(Build.MANUFACTURER + " / " + Build.MODEL));
        assertTrue(text.contains("Stand-in DLNA TV 1"));

        Phone.tapMenu(activity, R.id.rate_menu_item);
        // Answering no to the rate dialog opens the mail chooser with a Report Problem subject.
        Phone.tap(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(mail().getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - Report Problem"));

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checking on, starting an intent that nothing resolves fails, so a browser
        // is registered for the store web URL first. The yes answer then opens that URL, logs
        // rate_now_from_menu_enojy_yes and stores ratingRemindLater as false. Because the read
        // defaults to true, only a stored false passes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Phone.tapMenu(activity, R.id.rate_menu_item);
        Phone.tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("rate_now_from_menu_enojy_yes", tracker().hits.get(tracker().hits.size() - 1).get("action"));
        assertTrue(!prefs.getBoolean("ratingRemindLater", true));
    }

    /** Which prompt comes after the given count of uses: "rating", "sponsor" or null. */
    private String promptAfter(int usesCount) {
        // A null result means no dialog appeared. An unrecognised message is returned verbatim so
        // a failed assertion shows it.
        prefs.edit().putInt("usesCount", usesCount).commit();
        resume();
        activity.showRatingOrSponsorMessage();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            return null;
        }
        String message = shadowOf(dialog).getMessage().toString();
        return message.equals(activity.getString(R.string.rating_intro_msg)) ? "rating"
                : message.equals(activity.getString(R.string.cast_upgrade_popup_msg)) ? "sponsor" : message;
    }

    @Test
    public void ratingOnEveryNinthUseAndSponsorOnOtherThirdsWithoutPurchase() throws Exception {
        start();
        // Traced: 3 and 7 give nothing, 9 and 18 give rating, 6 and 12 give sponsor. Once
        // ratingRemindLater is false, 18 gives sponsor instead; with the bookmarks purchase, 12
        // gives nothing.
        assertNull(promptAfter(3));
        assertEquals("sponsor", promptAfter(6));
        assertNull(promptAfter(7));
        assertEquals("rating", promptAfter(9));
        assertEquals("sponsor", promptAfter(12));
        assertEquals("rating", promptAfter(18));
        prefs.edit().putBoolean("ratingRemindLater", false).commit();
        assertEquals("sponsor", promptAfter(18));
        prefs.edit().putBoolean("iabPurchasedBookmarks", true).commit();
        assertNull(promptAfter(12));
    }

    @Test
    public void bannerStaysHiddenAndTheInterstitialRetriesEvery30Seconds() throws Exception {
        start();
        View banner = activity.findViewById(R.id.adview);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dividerAdview).getVisibility());
        // Without a removal purchase, onBannerLoaded shows the banner. After the bronze purchase
        // and a resume, the same callback leaves it hidden.
        activity.onBannerLoaded(null);
        assertEquals(View.VISIBLE, banner.getVisibility());
        prefs.edit().putBoolean("iabPurchasedRemoveAdsBronze", true).commit();
        resume();
        activity.onBannerLoaded(null);
        assertEquals(View.GONE, banner.getVisibility());

        // interstitialAd is private, so reflection reads it to compare its load count.
        Field field = MainActivity.class.getDeclaredField("interstitialAd");
        field.setAccessible(true);
        MoPubInterstitial interstitial = (MoPubInterstitial) field.get(activity);
        int loads = interstitial.loads;
        // Idling 29 s causes no reload; the 30th second adds exactly one.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals(loads, interstitial.loads);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(loads + 1, interstitial.loads);
    }

    @Test
    public void trackerGetsScreenViewsAndEventsUnlessAnalyticsIsOff() throws Exception {
        start();
        // The first hit is the Browser screen view sent at launch.
        assertEquals("screenview", tracker().hits.get(0).get("type"));
        assertEquals("Browser", tracker().hits.get(0).get("screen"));
        Phone.tapMenu(activity, R.id.rate_menu_item);
        Phone.tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("rate_now_from_menu_enojy_no", tracker().hits.get(tracker().hits.size() - 1).get("action"));

        // With analytics off and the activity resumed, the same rate answer adds no hit.
        prefs.edit().putBoolean("analyticsEnabled", false).commit();
        resume();
        int hits = tracker().hits.size();
        Phone.tapMenu(activity, R.id.rate_menu_item);
        Phone.tap(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(hits, tracker().hits.size());
    }
}
