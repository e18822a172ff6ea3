/*
 * Collects what one store query returned, keyed by sku: product details in insertion order and
 * owned purchases in no set order.
 */
package de.zallarex.video.tv.cast.browser.dlna.iab;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a store query found: the details of the products, in the order the store gave them, and the
 * purchases the user owns.
 */
public class Inventory {

    Map<String, SkuDetails> skuMap = new LinkedHashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails skuDetails) {
        // A second entry for the same sku replaces the first, for details and purchases alike.
        skuMap.put(skuDetails.getSku(), skuDetails);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
