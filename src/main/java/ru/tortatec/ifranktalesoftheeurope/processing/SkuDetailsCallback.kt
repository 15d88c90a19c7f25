/*
 * Turns the billing library's SKU details reply into the result of a suspended coroutine. A failed
 * response code is only logged, and the continuation is still resumed. A null list becomes an
 * empty product list; otherwise each SkuDetails is wrapped in a ProductItem with no purchase. The
 * response code travels in the ProductsResult, so callers see whether the request failed.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import android.util.Log
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import ru.tortatec.ifranktalesoftheeurope.processing.BillingManager.ProductItem
import ru.tortatec.ifranktalesoftheeurope.processing.BillingManager.ProductsResult

/**
 * Обратный вызов, о котором сообщается после запроса деталей продукта
 */
internal class SkuDetailsCallback(private val continuation: Continuation<ProductsResult>) :
        SkuDetailsResponseListener
{
    override fun onSkuDetailsResponse(result: BillingResult, list: List<SkuDetails>?)
    {
        if (result.responseCode!=BillingResponseCode.OK)
        {
            Log.w("Purchaseton2: ", "SKU details request failed with ${result.responseCode}")
        }

        val presult = if (list==null)
        {
            ProductsResult(ArrayList(), result.responseCode)
        }
        else
        {
            ProductsResult(list.map { skudetails -> ProductItem(null, skudetails) }, result.responseCode)
        }

        // Resumes the suspended caller with a list and code in every case, so the caller never
        // waits forever on a reply with a null list.
        continuation.resume(presult)
    }
}
