// Stand-in for the Google Play Billing client: the client and its listeners. There is no Play Store on
// this device, so it plays the store itself: it connects at once, prices products from its catalog
// (catalog.json in stubs/billing), and never sells: the purchase flow ends as if the user cancelled,
// and it holds no purchases.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var connectionState = ConnectionState.DISCONNECTED
        private set

    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ConnectionState {
        const val DISCONNECTED = 0
        const val CONNECTED = 2
        const val CLOSED = 3
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    companion object {
        private const val PRODUCT_DETAILS_FEATURE = "fff"

        /**
         * The context is ignored here; the real builder keeps it to bind to the Play Store's
         * billing service.
         */
        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** The store's catalog: each product's id and its price, formatted for the device's locale. */
        internal val catalog: Map<String, String> by lazy {
            val text = BillingClient::class.java.getResourceAsStream("catalog.json")!!.use { it.readBytes().toString(Charsets.UTF_8) }
            val products = JSONObject(text).getJSONArray("products")
            (0 until products.length()).map { products.getJSONObject(it) }.associate {
                val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
                format.currency = Currency.getInstance(it.getString("currency"))
                it.getString("productId") to format.format(it.getDouble("price"))
            }
        }
    }

    /**
     * Here the listener hears OK before startConnection returns; the real client answers
     * asynchronously once its service connects.
     */
    fun startConnection(listener: BillingClientStateListener) {
        connectionState = ConnectionState.CONNECTED
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    /**
     * Only PRODUCT_DETAILS_FEATURE reports OK; every other feature is unsupported here, whereas
     * the real client answers from what the connected Play service supports.
     */
    fun isFeatureSupported(feature: String) =
        result(if (feature == PRODUCT_DETAILS_FEATURE) BillingResponseCode.OK else BillingResponseCode.FEATURE_NOT_SUPPORTED)

    internal fun productDetails(params: QueryProductDetailsParams) = params.products
        .filter { it.productType == ProductType.INAPP && catalog.containsKey(it.productId) }
        .map { ProductDetails(it.productId, ProductDetails.OneTimePurchaseOfferDetails(catalog[it.productId]!!)) }

    /**
     * The listener is called before this returns, unlike the real asynchronous query.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val found = if (params.type == ProductType.INAPP) params.skus.filter { catalog.containsKey(it) } else emptyList()
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found.map { SkuDetails(it, catalog[it]!!) })
    }

    /** The user is shown the product and leaves without paying: OK now, then cancelled. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (params.productIds.isEmpty() || !params.productIds.all { catalog.containsKey(it) })
            return result(BillingResponseCode.ITEM_UNAVAILABLE)
        Handler(Looper.getMainLooper()).post {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        }
        return result(BillingResponseCode.OK)
    }

    /** It never sells, so it holds no purchases. */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), emptyList())

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
}

interface BillingClientStateListener {
    fun onBillingServiceDisconnected()
    fun onBillingSetupFinished(billingResult: BillingResult)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}
