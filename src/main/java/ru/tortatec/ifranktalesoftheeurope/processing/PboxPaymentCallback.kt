/*
 * Reports a payment result: it logs the error or OK and re-notifies the book's current status
 * unless the status is "ok". The callback gets the response code, or -1 when there is none.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import android.util.Log
import payment.ApiError
import payment.PboxResponse

internal class PboxPaymentCallback(
    private val manager: BillingManager,
    private val bookId: String,
    private val callback: (Int?) -> Unit
) : (PboxResponse?, ApiError?) -> Unit {
    override fun invoke(d: PboxResponse?, c: ApiError?) {
        val msg = c?.toString() ?: "OK"
        Log.w("Purchaseton2: ", "Pbox payment result was: $msg")
        // A null response also counts as not ok.
        if (d?.status() != "ok") {
            manager.bm.setStatusByIdNotify(
                bookId,
                manager.bm.getBookStatus(bookId, false),
                false
            )
        }
        callback(d?.code() ?: -1)
    }
}
