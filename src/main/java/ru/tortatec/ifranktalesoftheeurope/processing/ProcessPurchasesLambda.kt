/*
 * Posts a purchase's JSON to a vote url that carries its url-encoded signature, then fills the
 * BookPurchase request from the reply. A FATAL reply points it at the request url with a report
 * hash, and any other non-RETRY reply points it at the download url with a lowercased ticket.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import book.BookPurchase
import app.io.BookUrlBuilder
import app.io.IoUtils
import com.android.billingclient.api.Purchase
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale

internal suspend fun BillingManager.ProcessPurchasesLambda(
    purchase: Purchase,
    urls: BookUrlBuilder,
    request: BookPurchase,
    bookId: String
) {
    var sign: String
    try {
        sign = URLEncoder.encode(purchase.signature, "utf-8")
    } catch (ignore: UnsupportedEncodingException) {
        // If encoding fails, an empty signature is sent.
        sign = ""
    }
    val recVote = IoUtils.postJson(
        urls.getVoteUrl(sign),
        purchase.originalJson
    )

    // A null or RETRY reply leaves the request's url and hash unchanged.
    if (recVote != null && !recVote.contains("RETRY")) {
        if (recVote.contains("FATAL")) {
            // Takes everything after the first 23 characters as the report hash, so the reply must
            // be at least 23 characters long.
            val reportHash = recVote.substring(23)
            request.url = urls.getRequestUrl(bookId)
            request.hash = "{ \"report_hash\" : \"" + reportHash + "\" }"
        } else {
            request.url = urls.getDownloadUrl(bookId)
            request.hash = "{ \"download_ticket\" : \"" + recVote.lowercase(Locale.getDefault()) + "\" }"
        }
    }
}
