package ru.tortatec.ifranktalesoftheeurope.processing

import book.BookRequest
import app.io.IoUtils
import kotlin.jvm.internal.Ref

private suspend fun BillingManager.ProcessPushedBooksLambda2(result: Ref.ObjectRef<String?>, request: BookRequest) {
    // Posts the request's current url and body; the reply goes into the ref.
    result.element  = IoUtils.postJson(request.url, request.body)
}
