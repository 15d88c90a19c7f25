/*
 * Tests the shop for a paid book: its details with the store price, a Play Billing purchase flow
 * that ends unpaid, the card panel in PokupatorFragment, PboxErrorCallback's effect on the status,
 * and how onPurchasesUpdated follows purchase states. The server serves
 * BookstoreServer.defaultData(). billing is read when JUnit constructs the test object, which
 * happens before setUp's AppRestart.restart(). That is why the last two tests reach the manager as
 * billing.bm rather than through getInstance. waitFor advances the main looper's clock as it
 * sleeps, so delayed tasks fire, and throws with the name of what it waited for.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import bookstore.BookstoreServer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import payment.ApiError
import payment.PboxResponse
import pritebex.UserSettings
import ru.tortatec.ifranktalesoftheeurope.R
import ru.tortatec.ifranktalesoftheeurope.utils.AppRestart
import ru.tortatec.ifranktalesoftheeurope.ui.activities.LibraryActivity
import ui.fragments.PokupatorFragment
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ShopTest {
    private val app = RuntimeEnvironment.getApplication()
    private val billing = BillingManager.instance
    /**
     * Id of the paid book that the default data's catalog lists.
     */
    private val paidId = "learngermanimmensee"
    private lateinit var server: BookstoreServer

    @Before
    fun setUp() {
        // a new start of the app: the singletons other tests built are made again
        AppRestart.restart()
        server = BookstoreServer.start(0, BookstoreServer.defaultData())
        System.setProperty("ifrank.server", server.baseUrl())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("ifrank.server")
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // 0..400 is inclusive: 401 rounds of 25 ms, in both looper time and real sleep.
        for (i in 0..400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)) // the app's clock runs as the test waits
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun paidBookListed(bm: BookManager) = waitFor("the paid book in the catalog") { bm.catalog.bookMap.containsKey(paidId) }

    private fun library(): LibraryActivity {
        // The ARG_BOOK_ID extra opens the library on the paid book. The test then waits until that
        // book is in the catalog.
        val activity = Robolectric.buildActivity(LibraryActivity::class.java, Intent().putExtra("ARG_BOOK_ID", paidId)).setup().get()
        paidBookListed(BookManager.getInstance(activity))
        return activity
    }

    /** The paid book's details, once the store's price shows on its button. */
    private fun details(activity: LibraryActivity): View {
        val v = activity.supportFragmentManager.findFragmentById(R.id.book_info_fragment)!!.requireView()
        val buy = v.findViewById<TextView>(R.id.buy_button_1)
        // The button is ready once it is enabled and shows the currency sign, meaning the store's
        // price has arrived.
        waitFor("the store price") { buy.isEnabled && buy.text.contains("\u20BD") }
        return v
    }

    @Test
    fun paidBookShowsStorePriceAndPlayPurchaseEndsUnpaid() {
        val activity = library()
        val bm = BookManager.getInstance(activity)
        val buy = details(activity).findViewById<TextView>(R.id.buy_button_1)
        val price = buy.text.toString()
        buy.performClick()
        // the shop is ready (the server's list says so) and the store shows its purchase flow
        assertEquals(1024, bm.getBookStatus(paidId, true))
        // The flow has ended when the status leaves 1024 and the button is enabled again. The
        // price text is unchanged and the status falls back to 8192, neither purchased nor hashed.
        waitFor("the end of the purchase flow") { bm.getBookStatus(paidId, true) != 1024 && buy.isEnabled }
        assertEquals(price, buy.text.toString())
        assertEquals(8192, bm.getBookStatus(paidId, false))
        assertFalse(billing.isPurchased(paidId))
        assertFalse(billing.isHashed(paidId))
    }

    @Test
    fun shopPanelShowsBookAndEachButtonEndsUnpaid() {
        // An account is saved before the activity starts.
        UserSettings.getSettings().saveLastUsedAccount(app, "reader@example.com")
        val activity = library()
        // The sound button opens the shop panel for the paid book in pokupator_frame.
        details(activity).findViewById<View>(R.id.sound_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val v = (activity.supportFragmentManager.findFragmentById(R.id.pokupator_frame) as PokupatorFragment).requireView()
        fun text(id: Int) = v.findViewById<TextView>(id).text.toString()
        assertEquals("Иммензее", text(R.id.book_name))
        // Two decimals in the default locale: 1079f shows as "1079.00 ₽", or "1079,00 ₽" where a
        // comma is the decimal sign.
        assertEquals(String.format(Locale.getDefault(), "%.2f \u20BD", 1079f), text(R.id.price_value))
        val status = v.findViewById<TextView>(R.id.last_payment_status)

        v.findViewById<View>(R.id.delete_cc_button).performClick()
        // Deleting a card makes the status line visible with cc_none.
        waitFor("the delete answer") { status.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.cc_none), status.text.toString())

        v.findViewById<View>(R.id.add_cc_button).performClick()
        // Adding a card ends with cc_add_failure, and pbox_view stays gone.
        waitFor("the add-card answer") { status.text.toString() == app.getString(R.string.cc_add_failure) }
        assertEquals(View.GONE, v.findViewById<View>(R.id.pbox_view).visibility)

        assertTrue(v.findViewById<View>(R.id.alt_pay_button).isEnabled)
        v.findViewById<View>(R.id.alt_pay_button).performClick()
        // the order reply cannot be read (its separator stays hidden), so no payment is made or shown
        waitFor("the end of the pay flow") { status.visibility == View.INVISIBLE }
        assertEquals(View.GONE, v.findViewById<View>(R.id.pbox_view).visibility)
        assertEquals(8192, BookManager.getInstance(activity).getBookStatus(paidId, false))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // the purchase refresh the pay flow schedules
    }

    @Test
    fun cardAddErrorPutsTheBookBackAndSuccessDoesNot() {
        val bm = billing.bm
        bm.refreshBooks(true)
        paidBookListed(bm)
        val ids = mutableListOf<Int?>()
        // The status is set to 1024 first, so the effect of each callback can be seen.
        bm.setStatusByIdNotify(paidId, 1024, true)
        // The callback is built and then invoked. A response without an error keeps 1024.
        PboxErrorCallback(billing, paidId, { ids.add(it) }, 7)(PboxResponse("ok", 7), null)
        assertEquals(1024, bm.getBookInfo(paidId).status)
        // An ApiError puts the status back to 8192. Both calls passed 7 to the lambda.
        PboxErrorCallback(billing, paidId, { ids.add(it) }, 7)(null, ApiError("declined"))
        assertEquals(8192, bm.getBookInfo(paidId).status)
        assertEquals(listOf(7, 7), ids)
    }

    private fun purchase(id: String, state: Int) =
        Purchase("{\"productId\":\"$id\",\"purchaseState\":$state,\"purchaseToken\":\"t-$id\",\"acknowledged\":true}", "sig")

    private fun update(vararg purchases: Purchase) =
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), purchases.toList())

    @Test
    fun processPurchasesFollowsPendingUnknownAndPurchasedStates() {
        val bm = billing.bm // the BookManager the shop was built with
        bm.refreshBooks(true)
        paidBookListed(bm)

        update(purchase(paidId, 4))
        // Raw state 4 ends as PENDING and counts as purchased.
        waitFor("the pending purchase") { billing.isPurchased(paidId) }
        assertEquals(Purchase.PurchaseState.PENDING, billing.getBookPurchase(paidId)!!.state)

        update(purchase(paidId, 1)) // a state the store names none for
        waitFor("the unknown state") { !billing.isPurchased(paidId) }

        // purchased: voted on the server, which cannot check a Google signature and reports it (FATAL)
        update(purchase(paidId, 0))
        update(purchase("learnfrenchpetitprince", 4)) // runs after the purchase above
        waitFor("both updates") { billing.isPurchased("learnfrenchpetitprince") }
        // server.received keeps each request as text: a v.php call with the signature and the id,
        // and an r.php report holding report_hash. After them the book is neither hashed nor
        // purchased, and its status is 8192.
        assertTrue(server.received.any { it.startsWith("v.php sig ") && it.contains(paidId) })
        assertTrue(server.received.any { it.startsWith("r.php {") && it.contains("report_hash") })
        assertFalse(billing.isHashed(paidId))
        assertFalse(billing.isPurchased(paidId))
        assertEquals(8192, bm.getBookStatus(paidId, false))
    }
}
