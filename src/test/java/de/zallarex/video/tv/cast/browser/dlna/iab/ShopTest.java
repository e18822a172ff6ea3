/*
 * Drives the in-app shop end to end on a Robolectric phone. Each test opens the shop from the
 * browser's menu, builds IABStoreActivity from the intent that tap started, and reads the rows and
 * status line the shop shows. Binding to the Play Store's billing action is answered in-process by
 * StandInBillingService once registerStore has run, so whether it runs decides if the store can be
 * reached. Owned products are set through StandInBillingService before open(), and the purchased
 * flags are checked in the default shared preferences.
 */
package de.zallarex.video.tv.cast.browser.dlna.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.vending.billing.StandInBillingService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.zallarex.video.tv.cast.browser.dlna.MainActivity;
import de.zallarex.video.tv.cast.browser.dlna.Phone;
import de.zallarex.video.tv.cast.browser.dlna.R;
import de.zallarex.video.tv.cast.browser.dlna.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Rule
    public final Phone.Session phone = new Phone.Session();

    /**
     * Product ids are this prefix plus a short name; for example, "adblocker" gives the id of the
     * product in row 2.
     */
    private static final String PACKAGE = "de.zallarex.video.tv.cast.browser.dlna.";
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private IABStoreActivity shop;

    @After
    public void tearDown() {
        // StandInBillingService keeps owned products in a static set that outlives each test, so
        // both are cleared here or the next test would open a shop that already owns them.
        StandInBillingService.setOwned(PACKAGE + "adblocker", false);
        StandInBillingService.setOwned(PACKAGE + "aapremium", false);
    }

    /** The phone's part: the stand-in store is the device's billing service. */
    private static void registerStore() {
        // This intent must equal the one the shop binds with, or Robolectric does not answer the
        // bind with the binder below.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The bind is answered in-process with StandInBillingService's binder, which
        // IInAppBillingService.Stub.asInterface finds as a local interface.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StandInBillingService.class.getName()), new StandInBillingService().onBind(bind));
    }

    /** Opens the shop from the browser's menu and waits for its list or its message. */
    private ListView open() throws Exception {
        MainActivity browser = Phone.start(null);
        // Earlier starts are cleared so that the next started activity read below is the one
        // launched by the shop menu item.
        shadowOf(browser).clearNextStartedActivities();
        Phone.tapMenu(browser, R.id.shop_menu_item);
        // The shop is built from the very intent the menu tap started, then taken through setup so
        // it begins loading.
        shop = Robolectric.buildActivity(IABStoreActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) shop.findViewById(R.id.iabStoreList);
        // Loading ends either with a list adapter when the store answered or with a status other
        // than the loading text when it did not; waiting for only one would miss the other
        // outcome.
        Phone.waitFor(() -> list.getAdapter() != null || !status().equals(shop.getString(R.string.iab_shop_loading)));
        return list;
    }

    private String status() {
        return ((TextView) shop.findViewById(R.id.iabStoreStatus)).getText().toString();
    }

    private static String row(ListView list, int position, int text) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(text)).getText().toString();
    }

    @Test
    public void listsTheProductsOrSaysTheStoreCantBeReached() throws Exception {
        // With no store registered, no list appears and the status line gives the reason.
        assertTrue(open().getAdapter() == null);
        assertTrue(status().startsWith("The store can't be reached: "));

        Phone.reset();
        registerStore();
        ListView list = open();
        // Ten rows are expected, with Premium first and "Remove ads Platin" last at position 9.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Premium", row(list, 0, R.id.thumb_title).trim());
        assertEquals(shop.getString(R.string.iab_shop_purchase_premium_info), row(list, 0, R.id.thumb_text1));
        assertEquals("4,99 €", row(list, 0, R.id.thumb_text2));
        assertEquals("Remove ads Platin", row(list, 9, R.id.thumb_title).trim());
    }

    @Test
    public void aTapAsksTheStoreWhichAnswersUnpaid() throws Exception {
        registerStore();
        ListView list = open();
        // Row 2 is the ad blocker; StandInBillingService answers the buy request with response 6,
        // so the purchase is reported as incomplete and no flag is set.
        list.performItemClick(null, 2, 2);
        assertTrue(status().startsWith("The purchase did not complete: "));
        assertFalse(prefs.getBoolean("iabPurchasedAdBlocker", false));
        // The row keeps its price because nothing was bought.
        assertEquals("1,99 €", row(list, 2, R.id.thumb_text2));
    }

    @Test
    public void ownedProductsArePurchasedAndUnlockTheirOption() throws Exception {
        registerStore();
        // Ownership is set before open() so that the store's purchase list already holds the ad
        // blocker when the shop loads.
        StandInBillingService.setOwned(PACKAGE + "adblocker", true);
        ListView list = open();
        // Only the owned product's row reads Purchased; row 1 still shows its price.
        assertEquals("Purchased", row(list, 2, R.id.thumb_text2));
        assertEquals("1,49 €", row(list, 1, R.id.thumb_text2));
        assertTrue(prefs.getBoolean("iabPurchasedAdBlocker", false));

        // A new settings screen reads the purchased flag, so the ad-blocker toggle can now be
        // switched on.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ToggleButton adBlocker = (ToggleButton) settings.findViewById(R.id.adBlockerToggleBtn);
        adBlocker.performClick();
        assertTrue(adBlocker.isChecked());

        Phone.reset();
        // The ad blocker is still owned here; adding Premium is expected to turn every one of the
        // ten rows into Purchased and to set iabPurchasedPremium.
        StandInBillingService.setOwned(PACKAGE + "aapremium", true);
        list = open();
        for (int i = 0; i < 10; i++) {
            assertEquals("Purchased", row(list, i, R.id.thumb_text2));
        }
        assertTrue(prefs.getBoolean("iabPurchasedPremium", false));
    }
}
