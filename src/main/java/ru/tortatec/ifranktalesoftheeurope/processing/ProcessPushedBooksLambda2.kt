/*
 * Posts the request's hash as JSON to the request's url and stores the reply in the shared result
 * reference.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import book.BookPurchase
import app.io.IoUtils
import kotlin.jvm.internal.Ref

internal suspend fun BillingManager.ProcessPushedBooksLambda2(result: Ref.ObjectRef<String?>, request: BookPurchase) {
    result.element  = IoUtils.postJson(request.url, request.hash)
}
