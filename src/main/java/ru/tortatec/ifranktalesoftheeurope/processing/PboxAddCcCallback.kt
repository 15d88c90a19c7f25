/*
 * First step of adding a card. An "ok" response with a code passes that code to pbox.addCard, and
 * a PboxErrorCallback finishes the flow. Any other response is logged, the book's current status
 * is re-notified and the callback gets null.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import android.util.Log
import api.PboxClient
import payment.ApiError
import payment.PboxResponse

internal class PboxAddCcCallback(
    private val pbox: PboxClient,
    private val manager: BillingManager,
    private val bookId: String,
    private val callback: (Int?) -> Unit
) : (PboxResponse?, ApiError?) -> Unit {
    override fun invoke(d: PboxResponse?, c: ApiError?) {
        if (d?.status() == "ok" && d?.code() != null) {
            val id = d?.code()!!
            pbox.addCard(id, PboxErrorCallback(manager, bookId, callback, id))
        } else {
            Log.w("Purchaseton2: ", "Pbox error : " + c)
            // Writes the book's current status back through the notifying setter.
            manager.bm.setStatusByIdNotify(
                bookId,
                manager.bm.getBookStatus(bookId, false),
                false
            )
            callback(null)
        }
    }
}
