/*
 * Both keys are SHA-256 digests, written as 64 lowercase hex digits, of text built from the book
 * id. keyFor adds BookCatalog2.signatureHash(), so only tempKeyFor depends on the id alone.
 */
package net

import app.book.BookCatalog2
import java.security.MessageDigest

/**
 * Keys of bought books on this installation: tempKeyFor while a purchase waits for the server's
 * ticket, keyFor once the ticket is there.
 */
class BookKeys private constructor() {
    fun keyFor(bookId: String): String = digest("$bookId:${BookCatalog2.signatureHash()}")

    fun tempKeyFor(bookId: String): String = digest("$bookId:temp")

    private fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        val instance = BookKeys()
    }
}
