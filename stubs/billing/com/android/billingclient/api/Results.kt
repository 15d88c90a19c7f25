// Stand-in for the Google Play Billing client: what its answers carry.
package com.android.billingclient.api

import org.json.JSONObject

class BillingResult private constructor(val responseCode: Int) {
    class Builder internal constructor() {
        private var responseCode = BillingClient.BillingResponseCode.OK
        fun setResponseCode(responseCode: Int) = apply { this.responseCode = responseCode }
        fun build() = BillingResult(responseCode)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** A product of the store's catalog and its one-time price. */
class ProductDetails internal constructor(val productId: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails internal constructor(val formattedPrice: String)
}

/** The older form of a product: its id (SKU) and price. */
class SkuDetails internal constructor(val sku: String, val price: String)

/**
 * A purchase as the store reports it: its JSON and the store's signature of it. In the JSON,
 * purchaseState 0 is purchased and 4 pending; any other state is unspecified.
 */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    /**
     * Only productId is read here, and its absence throws; the real Purchase also reads a
     * productIds array.
     */
    val products: List<String> get() = listOf(json.getString("productId"))

    val purchaseState: Int
        get() = when (json.optInt("purchaseState", -1)) {
            0 -> PurchaseState.PURCHASED
            4 -> PurchaseState.PENDING
            else -> PurchaseState.UNSPECIFIED_STATE
        }

    val purchaseToken: String get() = json.getString("purchaseToken")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged", false)
}
