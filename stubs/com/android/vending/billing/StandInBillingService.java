/*
 * Stand-in for the Play Store's billing service: a store that answers unpaid. It gives the details
 * of the products asked for from its own catalogue (catalogue.json beside this file), owns nothing,
 * and answers every purchase as not paid (RESPONSE_CODE 6). Only a test's own call to setOwned may
 * mark a product as owned. A run registers it as the device's billing service.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class StandInBillingService extends Service {
    private static final Set<String> owned = new LinkedHashSet<>();

    /** For tests only: marks a product as owned, or not. */
    public static synchronized void setOwned(String sku, boolean isOwned) {
        if (isOwned) {
            owned.add(sku);
        } else {
            owned.remove(sku);
        }
    }

    private static JSONArray catalogue() {
        try (InputStream in = StandInBillingService.class.getResourceAsStream("catalogue.json")) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("The stand-in store's catalogue can't be read", e);
        }
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only "inapp" gets 0 here; "subs" gets 3, whereas the Play Store supports
            // subscriptions.
            return "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
            ArrayList<String> details = new ArrayList<>();
            JSONArray products = catalogue();
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.optJSONObject(i);
                if (asked != null && asked.contains(product.optString("productId"))) {
                    details.add(product.toString());
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 6);
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (StandInBillingService.class) {
                for (String sku : owned) {
                    items.add(sku);
                    // The purchase JSON built here has only productId, purchaseState and
                    // purchaseToken, and its signature is empty; the Play Store's also carries
                    // orderId, packageName and purchaseTime, and it signs each purchase.
                    data.add("{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"stand-in:" + sku + "\"}");
                    signatures.add("");
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
