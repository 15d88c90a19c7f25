/*
 * Filters a fetched card list down to the entries whose status is exactly "approved" and passes
 * them to the callback. A missing list gives null, and a logged error does not stop filtering.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import android.util.Log
import payment.ApiError
import payment.CardInfo

internal class GetApprovedCcsCallback(private val callback: (List<CardInfo>?) -> Unit) :
    (ArrayList<CardInfo>?, ApiError?) -> Unit {
    override fun invoke(c: ArrayList<CardInfo>?, d: ApiError?) {
        if (d != null)
            Log.w("Purchaseton2: ", "Error getting ccs of  ${d.message()}")
        val ccsAvailable = if (c != null) {
            val ccArr = ArrayList<CardInfo>()
            for (cc in c)
                if (cc.status() == "approved")
                    ccArr.add(cc)
            ccArr
        } else null
        // An empty filtered list is reported as null, so callers get one value for nothing usable.
        if (ccsAvailable.isNullOrEmpty()) {
            callback(null)
        } else {
            callback(ccsAvailable)
        }
    }
}
