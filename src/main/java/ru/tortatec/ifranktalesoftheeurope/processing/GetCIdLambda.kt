/*
 * Fetches text from url and stores it in the shared result reference.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import app.io.IoUtils
import kotlin.jvm.internal.Ref

private suspend fun BillingManager.GetCIdLambda(result: Ref.ObjectRef<String?>, url: String) {
    result.element = IoUtils.fetchText(url, 2)
}
