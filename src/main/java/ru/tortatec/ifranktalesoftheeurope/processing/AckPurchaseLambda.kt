/*
 * Acknowledges a purchase through the billing client using params built from the builder; it
 * throws if bc is null.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.acknowledgePurchase

private suspend fun BillingManager.AckPurchaseLambda(builder: AcknowledgePurchaseParams.Builder) =
    bc!!.acknowledgePurchase(builder.build())
