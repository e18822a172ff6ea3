/*
 * Runs the shop screen. It builds the store product ids from PRODUCTS and binds the billing
 * helper, then loads the inventory and fills the list once setup succeeds. Loading records every
 * owned product as a true preference flag. A successful purchase triggers another load, so the
 * flags and the list refresh after buying. Failures in setup, loading or buying show in the status
 * text. The helper's purchase result arrives only if onActivityResult forwards it, and onDestroy
 * releases the billing connection.
 */
package de.zallarex.video.tv.cast.browser.dlna.iab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.zallarex.video.tv.cast.browser.dlna.R;
import de.zallarex.video.tv.cast.browser.dlna.util.LicenseChecker;

import java.util.ArrayList;

/**
 * The in-app shop: lists the products with the store's details and buys the one tapped. Owned
 * products set the preference flags that the browser and the settings read.
 */
public class IABStoreActivity extends Activity {

    /**
     * Passed with the buy screen and matched by the helper when its result comes back to
     * onActivityResult.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    /** Each product's id suffix, its image and the flag its purchase sets. */
    private static final String[][] PRODUCTS = {
            {"aapremium", "iab_premium", "iabPurchasedPremium"},
            {"playbar", "iab_playbar", "iabPurchasedPlaybar"},
            {"adblocker", "iab_adblocker", "iabPurchasedAdBlocker"},
            {"fakeuseragent", "iab_useragent", "iabPurchasedUseragent"},
            {"home", "iab_homepage", "iabPurchasedHomepage"},
            {"bookmarks", "iab_bookmarks", "iabPurchasedBookmarks"},
            {"removeads1", "iab_removeads_bronze", "iabPurchasedRemoveAdsBronze"},
            {"removeads2", "iab_removeads_silver", "iabPurchasedRemoveAdsSilver"},
            {"removeads3", "iab_removeads_gold", "iabPurchasedRemoveAdsGold"},
            {"removeads4", "iab_removeads_platin", "iabPurchasedRemoveAdsPlatin"}};

    /**
     * These lists run parallel to PRODUCTS: index i of skuList and skuImageList belongs to
     * PRODUCTS[i], which the flag loop in loadInventory relies on.
     */
    private final ArrayList<String> skuList = new ArrayList<String>();
    private final ArrayList<String> skuImageList = new ArrayList<String>();
    private IabHelper iabHelper;
    private SharedPreferences prefs;
    private ListView itemList;
    private TextView statusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iab_store);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        itemList = (ListView) findViewById(R.id.iabStoreList);
        statusText = (TextView) findViewById(R.id.iabStoreStatus);

        // Each id is the package name, a dot and the suffix, so with package p the second entry is
        // p.playbar.
        for (String[] product : PRODUCTS) {
            skuList.add(getPackageName() + "." + product[0]);
            skuImageList.add(product[1]);
        }

        // A tapped row's position indexes skuList, so the adapter's rows must follow skuList's
        // order. Rows exist only after an inventory load, and by then the helper is set up.
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                iabHelper.launchPurchaseFlow(IABStoreActivity.this, skuList.get(position), PURCHASE_REQUEST_CODE, purchaseFinishedListener);
            }
        });

        iabHelper = new IabHelper(this);
        // Setup finishes asynchronously; the inventory is queried only after it reports success.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    showStatus(getResources().getString(R.string.iab_shop_store_unavailable, result.getMessage()));
                } else {
                    loadInventory();
                }
            }
        });
    }

    private void loadInventory() {
        iabHelper.queryInventoryAsync(skuList, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    showStatus(getResources().getString(R.string.iab_shop_store_unavailable, result.getMessage()));
                    return;
                }
                // Flags are only ever set to true here: an owned sku found in the inventory turns
                // on its flag, and nothing here clears one.
                for (int i = 0; i < PRODUCTS.length; i++) {
                    if (inventory.getPurchase(skuList.get(i)) != null) {
                        prefs.edit().putBoolean(PRODUCTS[i][2], true).commit();
                    }
                }
                // Premium counts as owned when its flag is set, even from an earlier run, or when
                // LicenseChecker.isUltimate says so; the adapter gets the result.
                boolean isPremium = prefs.getBoolean("iabPurchasedPremium", false) || LicenseChecker.isUltimate(getApplicationContext());
                itemList.setAdapter(new IABStoreItemAdapter(IABStoreActivity.this, inventory, skuList, skuImageList, isPremium));
                // The status is hidden only after a successful load.
                statusText.setVisibility(View.GONE);
            }
        });
    }

    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                showStatus(getResources().getString(R.string.iab_shop_purchase_failed, result.getMessage()));
            } else {
                // Reloading after a purchase sets the new product's flag and rebuilds the list.
                loadInventory();
            }
        }
    };

    private void showStatus(String text) {
        statusText.setText(text);
        statusText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper doesn't claim, such as other request codes, go to the default
        // handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds the billing service before the activity is destroyed.
        iabHelper.dispose();
        super.onDestroy();
    }
}
