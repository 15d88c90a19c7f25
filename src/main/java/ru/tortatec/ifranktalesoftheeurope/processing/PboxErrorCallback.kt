package ru.tortatec.ifranktalesoftheeurope.processing

import android.util.Log
import payment.ApiError
import payment.PboxResponse

internal class PboxErrorCallback(
    private val manager: BillingManager,
    private val bookId: String,
    private val callback: (Int?) -> Unit,
    private val id: Int
) : (PboxResponse?, ApiError?) -> Unit {
    override fun invoke(d: PboxResponse?, c: ApiError?) {
        // The log and book update run only when an error is reported; the callback always gets the
        // id given at construction.
        if (c != null) {
            Log.w("Purchaseton2: ", "Pbox error : " + c)
            manager.bm.setStatusByIdNotify(
                bookId,
                manager.bm.getBookStatus(bookId, false),
                false
            )
        }
        callback(id)
    }
}
