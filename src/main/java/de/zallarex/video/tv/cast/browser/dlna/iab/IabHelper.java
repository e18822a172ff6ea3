/*
 * Talks to the store's billing service through a bound connection. startSetup binds it and checks
 * in-app support, and every later call uses the bound service, so setup must have succeeded first.
 * Inventory queries run on a new thread and post their listener back through handler. Setup and
 * purchase listeners are called directly from the connection callback or from the caller. A
 * purchase spans two calls: launchPurchaseFlow remembers the request code and listener, and
 * handleActivityResult, fed from the activity's onActivityResult, matches them and reports once.
 * dispose unbinds the service.
 */
package de.zallarex.video.tv.cast.browser.dlna.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's billing helper over the Play Store's billing service (in-app billing API 3): setup,
 * the inventory with product details and owned purchases, and the purchase flow with its activity
 * result. Listeners are called on the thread that made the helper.
 */
public class IabHelper {

    /**
     * Non-negative codes are the store's own responses; the negative ones are made by this helper
     * for failures on the app side.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Version 3 of the billing API and the in-app product type are sent on every store call.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context context;
    /**
     * Made with no Looper argument, so it posts to the thread that built the helper; that thread
     * needs a Looper.
     */
    private final Handler handler = new Handler();
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Set by launchPurchaseFlow and read once by handleActivityResult; purchaseListener is null
     * when no purchase is waiting.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        // The application context does both the binding and the unbinding, so the same context is
        // used for both whichever activity made the helper.
        this.context = context.getApplicationContext();
    }

    /**
     * Binds the store's billing service and checks that it supports in-app products.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Kept so that dispose can unbind the same connection.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface wraps the binder in the service's proxy; a null result is reported
                // like an absent service.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service on this device."));
                    return;
                }
                try {
                    // The store's code is passed on unchanged; only the message differs between 0
                    // and other codes.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup done." : "In-app billing is not supported."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "The billing service failed during setup."));
                }
            }
        };
        // The intent names the store's package because newer Android versions refuse implicit
        // service intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails, the connection is dropped so that dispose won't unbind it, and the
        // listener hears of the failure right away.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service on this device."));
        }
    }

    /**
     * A second call does no more than clear service again.
     */
    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
    }

    /**
     * Asks the store, off the calling thread, for the owned purchases and the details of skus.
     */
    public void queryInventoryAsync(final List<String> skus, final QueryInventoryFinishedListener listener) {
        // The store's calls block, so they run on a new thread, and the result goes back through
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // On an exception, inventory keeps whatever was added before it and is still
                    // handed to the listener.
                    result = queryInventory(skus, inventory);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "The billing service failed during the query.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "The store's answer can't be read.");
                }
                // A final copy is needed because the posted Runnable can capture only final
                // locals.
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    private IabResult queryInventory(List<String> skus, Inventory inventory) throws RemoteException, JSONException {
        // The null argument is the continuation token, which asks for the first page of owned
        // purchases.
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = getResponseCode(owned);
        // A failed step returns at once, so a failed details query still leaves the purchases in
        // inventory.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "The owned products can't be listed.");
        }
        // Each entry is one purchase's JSON; a malformed one throws JSONException, which
        // queryInventoryAsync reports as a bad response.
        for (String purchaseData : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
            inventory.addPurchase(new Purchase(purchaseData));
        }

        Bundle query = new Bundle();
        // putStringArrayList takes an ArrayList, so the list is copied into one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "The product details can't be read.");
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            // Details are keyed by the sku that each JSON carries.
            inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory loaded.");
    }

    /**
     * Asks the store to buy sku. Unless the store refuses at once, its buy screen opens and the
     * outcome comes back through handleActivityResult with requestCode.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        try {
            // The last argument is the developer payload, sent empty.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buyIntentBundle);
            // A refusal is reported here with the store's code and no purchase, and no buy screen
            // opens.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "The store did not sell " + sku + "."), null);
                return;
            }
            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the buy screen starts, so the result can find them.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The three zeros are the flags mask, the flags values and the extra flags, none of
            // them set.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "The store's buy screen can't be opened."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "The billing service failed during the purchase."), null);
        }
    }

    /**
     * Hands the buy screen's result to the purchase listener. Returns false for other requests.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results that arrive with no purchase waiting, are
        // left to the caller.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so each purchase is reported once and the listener may
        // start a new purchase.
        purchaseListener = null;
        // Without data, the result counts as a bad response and no purchase data is read.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // Success needs RESULT_OK, a 0 code and purchase data; a code missing from the extras
        // counts as 0 through getResponseCode.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                listener.onIabPurchaseFinished(new IabResult(response, "Purchased."), new Purchase(purchaseData));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "The purchase can't be read."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "The purchase was cancelled."), null);
        } else {
            // Any other outcome keeps the store's code, but a 0 code becomes a bad response. For
            // example, RESULT_OK with code 0 and no purchase data gives -1002, while code 7 stays
            // 7.
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "The purchase did not go through."), null);
        }
        return true;
    }

    /**
     * A missing response code means OK, as the billing API has it.
     */
    static int getResponseCode(Bundle bundle) {
        // A null bundle is treated like one with no code.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Any Number counts, so an Integer 7 and a Long 7 both give 7; a value of another type,
        // such as the String "7", gives IABHELPER_BAD_RESPONSE.
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /**
     * Maps a response code to English text. 0 to 8 are the store's codes and the negatives are the
     * helper's; anything else reads as unknown with its number, so 9 gives "Unknown response 9".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "Cancelled by the user";
            case 2: return "Service unavailable";
            case 3: return "Billing unavailable";
            case 4: return "Product unavailable";
            case 5: return "Developer error";
            case 6: return "Error";
            case 7: return "Product already owned";
            case 8: return "Product not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "Billing service failed";
            case IABHELPER_BAD_RESPONSE: return "Bad response";
            case IABHELPER_SEND_INTENT_FAILED: return "Buy screen failed";
            case IABHELPER_USER_CANCELLED: return "Cancelled";
            default: return "Unknown response " + code;
        }
    }
}
