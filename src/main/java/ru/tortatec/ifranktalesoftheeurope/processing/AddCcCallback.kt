/*
 * Turns a card-adding response into an integer callback. Any reported error is logged, and the
 * callback gets the response code, or null when no response arrives.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import payment.ApiError
import payment.PboxResponse

internal class AddCcCallback(
    private val scope: CoroutineScope,
    private val callback: (Int?) -> Unit
) : (PboxResponse?, ApiError?) -> Unit {
    override fun invoke(d: PboxResponse?, c: ApiError?) {
        if (c != null)
            Log.w("Purchaseton2: ", "Error adding new cc: ${c?.message()}")
        callback(d?.code())
    }
}
