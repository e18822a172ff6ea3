/*
 * Parses a purchase's JSON and keeps only its product id, which Inventory uses as the key.
 */
package de.zallarex.video.tv.cast.browser.dlna.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product the user owns, as the store describes it in JSON.
 */
public class Purchase {

    String sku;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        // A missing productId or bad JSON throws JSONException.
        this.sku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() {
        return sku;
    }
}
