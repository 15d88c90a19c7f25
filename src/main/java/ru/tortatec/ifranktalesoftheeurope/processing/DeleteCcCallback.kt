/*
 * Turns a card-deletion result into an integer callback: 1 when no error is reported, otherwise
 * null after a warning log.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import android.util.Log
import payment.ApiError
import payment.CardInfo

internal class DeleteCcCallback(private val callback: (Int?) -> Unit) :
    (CardInfo?, ApiError?) -> Unit {
    override fun invoke(b: CardInfo?, c: ApiError?) {
        // The CardInfo argument is ignored, so success depends only on whether an error is
        // reported.
        var result: Int? = 1
        if (c != null) {
            Log.w("Purchaseton2: ", "Error deleting cc ${c?.message()}")
            result = null
        }
        callback(result)
    }
}
