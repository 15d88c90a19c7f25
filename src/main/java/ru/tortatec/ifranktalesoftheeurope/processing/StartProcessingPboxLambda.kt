/*
 * Fetches order info for the book and splits the returned pair into the shared int and float
 * references.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import kotlin.jvm.internal.Ref

private suspend fun BillingManager.StartProcessingPboxLambda(bookId: String, intRef: Ref.IntRef, floatRef: Ref.FloatRef) {
    val orderInfo = fetchOrderId(bookId)
    intRef.element = orderInfo.first
    floatRef.element = orderInfo.second
}
