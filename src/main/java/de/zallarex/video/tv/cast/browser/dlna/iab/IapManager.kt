/*
 * Wraps the Play Billing client for in-app products. startConnection builds the client, and once
 * setup reports OK, querySkuDetails fetches the product details, saves them and hands them to a
 * SkuAdapter whose click callback starts a purchase. launchPurchaseFlow checks each stage in turn:
 * setup state, then the client, then the saved details. When a check fails, it shows a message and
 * retries the stage that failed. statusMessage acts as the error flag, because canPurchase treats
 * any non-empty text as failure. Purchase results go to the activity, which is registered as the
 * client's listener.
 */
package de.zallarex.video.tv.cast.browser.dlna.iab

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import de.zallarex.video.tv.cast.browser.dlna.MainActivity
import de.zallarex.video.tv.cast.browser.dlna.R

class IapManager (mainActivity: MainActivity)
{
    private val T = IapManager::class.java.name
    private var mainActivitySaved: MainActivity

    /**
     * Assigned only in startConnection. querySkuDetails and consumePurchase use it without an
     * isInitialized check, so startConnection must run before either.
     */
    private lateinit var billingClient: BillingClient

    private var skuAdapter: SkuAdapter? = null
    /**
     * Stays null until a query succeeds, so launchPurchaseFlow can tell never loaded (null) from
     * loaded with no products (empty).
     */
    private var skuDetailsListSaved: List<SkuDetails>? = null
    private var setupDone: Boolean = false
    /**
     * Empty means no error. Each failing step writes its reason here, and only a successful setup
     * clears it again.
     */
    private var statusMessage: String = ""

    companion object {
        /**
         * Product ids sent with every query, read once from a string resource when the companion
         * object is first initialized.
         */
        private val skuList = listOf( MainActivity.Y2.getString( R.string.upgrade_sku ))
    }

    init {
        mainActivitySaved = mainActivity
    }

    private fun initProductAdapter (list: List<SkuDetails>) {
        // Clicking an item in the adapter launches the purchase flow for that item's details.
        skuAdapter = SkuAdapter (list) {
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails (it).build()
            billingClient.launchBillingFlow (mainActivitySaved, flowParams)
        }

        mainActivitySaved.o0.adapter = skuAdapter
    }

    fun consumePurchase (purchaseToken: String) {
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken (purchaseToken).build()
        this.billingClient.consumeAsync (consumeParams)
        { billingResult: BillingResult, _ ->
            // The result is read but not acted upon
            billingResult.responseCode
            val debugMessage: String = billingResult.debugMessage
        }
    }

    /**
     * True only after a successful query returned at least one product.
     */
    fun hasSkuDetails (): Boolean
    { return this.skuDetailsListSaved != null  &&  ! this.skuDetailsListSaved.isNullOrEmpty () }

    fun canPurchase (): Boolean { return  setupDone  &&  statusMessage == "" }

    fun querySkuDetails () {
        if (billingClient.isReady()) {
            val params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.INAPP)
                    .build()

            billingClient.querySkuDetailsAsync(params) { billingResult, list ->
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The adapter is built before the list is saved, so both come from the same
                    // query result.
                    val skuDetailsList = list as List<SkuDetails>
                    initProductAdapter (skuDetailsList)
                    skuDetailsListSaved = skuDetailsList
                }
                else {
                    statusMessage = "Load - Query error: ${billingResult.getResponseCode()}"
                }
            }
        }
        else {
            statusMessage = "Load - Not Ready"
        }
    }

    fun startConnection () {
        // Each call builds a new client that replaces any earlier one. Purchase updates are
        // delivered to the activity.
        billingClient = BillingClient.newBuilder (mainActivitySaved).enablePendingPurchases ().setListener(mainActivitySaved).build ()
        billingClient.startConnection(object: BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.getResponseCode () == BillingClient.BillingResponseCode.OK) {
                    setupDone = true
                    statusMessage = ""
                    // The details query runs only from here after setup succeeds, because
                    // querySkuDetails needs a ready client.
                    querySkuDetails ()
                }
                else {
                    statusMessage = "Setup - Connection Error: ${billingResult.responseCode}"
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    fun launchPurchaseFlow (upgrade: Boolean) {
            if (canPurchase ()) {
                if (this::billingClient.isInitialized) {
                    if (hasSkuDetails ()) {
                        // The upgrade flag picks the index in query order. For example, true
                        // selects the second saved product and false selects the first.
                        val flowParams = BillingFlowParams.newBuilder().setSkuDetails (skuDetailsListSaved!![if (upgrade) 1 else 0]).build()
                        billingClient.launchBillingFlow (mainActivitySaved, flowParams)
                    }
                    else {
                        // A list that was never loaded and a list that loaded empty get different
                        // messages, but both trigger a new query.
                        if (skuDetailsListSaved == null) {
                            mainActivitySaved.O2 ("Purchase - List not initialized")
                            querySkuDetails ()
                        }
                        else {
                            if (skuDetailsListSaved!!.isEmpty()) {
                                mainActivitySaved.O2 ("Purchase - List empty")
                                querySkuDetails ()
                            }
                        }
                    }
                }
                else {
                    mainActivitySaved.O2 ("Purchase - Setup - Billing not initialized")
                    startConnection ()
                }
            } else {
                // Setup failed or never finished. The stored reason is shown, which may be empty,
                // and the connection is started again.
                mainActivitySaved.O2 ("Purchase - ${statusMessage}")
                startConnection ()
            }
    }
}
