/*
 * Extends BookLink with the purchase code, its state and a key for the book. requestTicket first
 * sets a temporary key and lets BillingManager fill hash through this object. It then replaces
 * hash with the reply requestHash gets. When that reply holds "_hash", it swaps in the permanent
 * key.
 */
package book

import app.book.BookLink
import app.io.BookUrlBuilder
import com.android.billingclient.api.Purchase
import kotlin.jvm.internal.Ref
import net.BookKeys
import ru.tortatec.ifranktalesoftheeurope.processing.BillingManager
import ru.tortatec.ifranktalesoftheeurope.processing.ProcessPurchasesLambda
import ru.tortatec.ifranktalesoftheeurope.processing.ProcessPushedBooksLambda2

/**
 * A book bought through Google Play (state is a Purchase.PurchaseState) and its link: the download url
 * and, as hash, the ticket the server gives for the purchase.
 */
class BookPurchase(val code: String, val state: Int) : BookLink() {
    var key: String? = null

    init {
        url = BookUrlBuilder.ensureInstance().getDownloadUrl(code)
    }

    /**
     * Votes the purchase on the server, then posts the request the vote gives (download ticket or
     * report); the reply becomes the ticket. No reply or RETRY leaves no ticket.
     */
    suspend fun requestTicket(purchase: Purchase, bookKeys: BookKeys, bookId: String) {
        key = bookKeys.tempKeyFor(bookId)
        // Cleared first, so the check below sees only what that billing call set.
        hash = null
        BillingManager.instance.ProcessPurchasesLambda(purchase, BookUrlBuilder.ensureInstance(), this, bookId)
        if (hash == null) return
        hash = requestHash()
        // Any other reply, such as a report, keeps the temporary key.
        if (hash?.contains("_hash") == true) key = bookKeys.keyFor(bookId)
    }

    /** Posts the current ticket to the url and returns the server's reply. */
    suspend fun requestHash(): String? {
        // element starts as null, so a call that sets nothing returns null.
        val reply = Ref.ObjectRef<String?>()
        BillingManager.instance.ProcessPushedBooksLambda2(reply, this)
        return reply.element
    }
}
