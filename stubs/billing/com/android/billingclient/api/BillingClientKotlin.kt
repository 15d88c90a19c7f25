// Stand-in for the Google Play Billing client's Kotlin extensions: the suspend calls the app makes.
package com.android.billingclient.api

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

/**
 * Always OK here, unlike the real client, which reports Play's response.
 */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) =
    ProductDetailsResult(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), productDetails(params))

/** It holds no purchases, so there is none to acknowledge. */
suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams) =
    BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED).build()
