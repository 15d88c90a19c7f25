/*
 * Connects the Play billing client and keeps an in-memory record of which books are pending, which
 * have a purchase record and which have a download hash. It also offers a second, card-based
 * payment path through a PaymentBox driven by server requests. Billing listener callbacks feed
 * purchase lists into one chained job, so processPurchases handles one batch at a time over the
 * shared maps and sets. The card and payment-box methods need setReady(true) first, then fetch a
 * customer id and hand results to postAction. Status changes go to BookManager, and a progress
 * LiveData tracks the first catalog and purchase check.
 */
package ru.tortatec.ifranktalesoftheeurope.processing

import android.app.Activity
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.book.BookCatalog2
import book.BookPurchase
import payment.CardInfo
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.BookKeys
import app.io.IoUtils.fetchText
import options.Language
import options.PaymentSystem
import options.RequestMethod
import payment.PaymentBox
import ru.tortatec.ifranktalesoftheeurope.R
import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp
import sdk.PaymentSdk
import pritebex.UserSettings
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Used as one shared instance from the companion. It implements all three billing listener
 * interfaces, so one object receives purchase updates, query responses and connection results.
 */
class BillingManager : PurchasesUpdatedListener, PurchasesResponseListener, BillingClientStateListener {
    /**
     * Start time in ms of the last updatePurchaseData run. An unforced call within 4000 ms of it
     * is dropped.
     */
    private var lastTs: Long = 0
    /**
     * Customer id returned by the server. Once set, fetchCid returns it without any network
     * request; failures never set it.
     */
    private var cachedCid: Int? = null

    private val scope = ContextSimplifierApp.appScope
    /**
     * Catalog keyed by product id, filled by updateProductCatalog; each item holds either
     * ProductDetails or SkuDetails.
     */
    private val products = HashMap<String, ProductItem>()
    /**
     * Last BookPurchase per book. processPurchases compares its state with the incoming one and
     * skips purchases whose state has not changed.
     */
    private val boughtMap = HashMap<String, BookPurchase>()
    /**
     * Books whose purchase got a ticket containing "_hash", plus books taken from the pushed list
     * in processPushedBooks.
     */
    private val hashedBooks = HashSet<String>()
    /**
     * Books whose billing flow launched with OK and whose result has not yet been processed.
     * processPurchases uses this to tell purchases started in this session from older ones.
     */
    private val pending = HashSet<String>()
    /**
     * Filled only by purchases in PENDING state and emptied for PURCHASED or unknown states, so
     * isPurchased reports pending purchases.
     */
    private val bought = HashSet<String>()
    /**
     * Progress from 0 to 1 during the first check: the catalog fills up to 0.5 and the purchase
     * batch fills the rest.
     */
    private val prog = MutableLiveData(0f)
    private var firstCheck = true
    internal val bm = BookManager.getInstance(ContextSimplifierApp.context)

    /**
     * Defaults kept until updatePrices parses two numbers from the server.
     */
    private var basePrice = 1079f
    private var premPrice = 2079f

    /**
     * Created and reconnected by ensureConnected. Several methods dereference it with !!, so
     * initBilling or a reconnect must have run first.
     */
    internal var bc: BillingClient? = null
    private var pbox: PaymentBox? = null
    /**
     * Gate for every payment-box and card method, set only through setReady.
     */
    private var ready = false

    /**
     * Tail of a job chain: each new job joins the previous one, so purchase batches and scheduled
     * refreshes run in launch order.
     */
    private var purchaseJob: Job? = null
    private var listCardsJob: Job? = null
    private var saveCardJob: Job? = null
    private var deleteCardJob: Job? = null

    private var processingJob: Job? = null
    private var purchaseDataJob: Job? = null

    companion object {
        @JvmField val instance = BillingManager()
        fun getInstance() = instance
        /**
         * Read again on each access, so a system property set later still takes effect.
         */
        private val server get() = System.getProperty("ifrank.server", "https://app.example/")
    }

    /**
     * The query methods fill exactly one of the two fields, depending on which billing API
     * answered.
     */
    class ProductItem(val productDetails: ProductDetails?, val skuDetails: SkuDetails?)
    class ProductsResult(val products: List<ProductItem>, val responseCode: Int)

    /**
     * Nothing is done here; reconnection happens lazily through reconnectClientIfNeeded and
     * ensureConnected.
     */
    override fun onBillingServiceDisconnected() {
    }

    /**
     * This response answers the full owned-purchases query from updatePurchaseData, so the true
     * flag enables the sweep that clears books missing from the list.
     */
    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>) {
        val rc = billingResult.responseCode
        if (rc == BillingClient.BillingResponseCode.OK)
            launchProcessPurchases(purchases, true)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val rc = billingResult.responseCode
        if (rc != BillingClient.BillingResponseCode.OK)
            Log.w("Purchaseton2: ", "Billing connection failed with $rc")
    }

    /**
     * On a cancel or an already-owned result, pending is cleared and a forced refresh reloads the
     * real state. Other error codes are ignored. A successful update is processed without the
     * sweep, since it lists only the changed purchases.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, ps: List<Purchase>?) {
        val rc = billingResult.responseCode
        if (rc != BillingClient.BillingResponseCode.OK) {
            if (rc == BillingClient.BillingResponseCode.USER_CANCELED || rc == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                pending.clear()
                updatePurchaseData(true)
            }
        } else if (ps != null)
            launchProcessPurchases(ps, false)
    }

    /**
     * The previous job is captured before the field is replaced, so the new batch waits for it and
     * batches never run at the same time.
     */
    private fun launchProcessPurchases(ps: List<Purchase>, acknowledge: Boolean) {
        val t0 = purchaseJob
        purchaseJob = scope.launch {
            t0?.join()
            processPurchases(ps, acknowledge)
        }
    }

    /**
     * Walks one purchase list, records each book's state, acknowledges and requests tickets for
     * completed purchases, and updates book status. The flag only decides whether owned books
     * absent from the list are cleared afterwards; acknowledgement happens regardless.
     */
    internal suspend fun processPurchases(ps: List<Purchase>, acknowledge: Boolean) {
        val bookKeys = BookKeys.instance
        val relevant =  HashSet<String>()
        for((i, p) in ps.withIndex()) {
            if(p.products.size != 1) {
                Log.w("Purchaseton2: ", "Wrong number of products per purchase! ${p.products}")
                continue
            }
            val code = p.products[0]
            if(firstCheck) {
                // Fills the second half of the bar. With 4 purchases, i=0 gives 0.5+1/8=0.625 and
                // i=3 gives 0.5+4/8=1.0.
                val progress = 0.5f + (i +1f) / (ps.size * 2f)
                prog.value = progress
            }
            val purchaseState = p.purchaseState
            val book = bm.getBookInfo(code)
            // books with flag 8 are skipped here
            if (book.flags and 8 != 0)
                continue
            // Status read before any change, so it can be restored if the ticket request fails.
            val bookStatus = bm.getBookStatus(code, false)
            relevant.add(code)
            val wasPending = pending.contains(code)
            if(wasPending)
                pending.remove(code)
            val known = boughtMap[code]
            // A book already recorded with the same state needs no further work.
            if (known != null && known.state == purchaseState)
                continue
            val bp = BookPurchase(code, purchaseState)
            when (purchaseState) {
                // A pending purchase gets a record but no acknowledgement or ticket until it
                // completes.
                Purchase.PurchaseState.PENDING -> {
                    boughtMap[code] = bp
                    bought.add(code)
                    continue
                }
                Purchase.PurchaseState.PURCHASED -> {
                    bought.remove(code)
                    // A failed acknowledgement is only logged; the ticket request below still
                    // runs.
                    if (!p.isAcknowledged) {
                        val builder = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken)
                        val br2 = withContext(ContextSimplifierApp.ioDispatcher) {
                            bc!!.acknowledgePurchase(builder.build())
                        }
                        val rc2 = br2.responseCode
                        if (rc2 != BillingClient.BillingResponseCode.OK) {
                            Log.w("Purchaseton2: ", "Purchase acknowledgement failed for $code, response code was $rc2")
                        }
                    }
                }
                else -> {
                    // Dropping the code from relevant lets the sweep below clear the book when
                    // this is a full query.
                    bought.remove(code)
                    Log.w("Purchaseton2: ", "Book $code has an unknown purchase state: $purchaseState")
                    relevant.remove(code)
                    continue
                }
            }
            // requestTicket stores its result in bp.hash, which is read right after.
            withContext(ContextSimplifierApp.ioDispatcher) {
                bp.requestTicket(p, bookKeys, code)
            }
            val ticket = bp.hash
            // Only a ticket containing "_hash" counts as valid; otherwise the book is left out of
            // relevant and its status is restored.
            if (ticket != null && ticket.contains("_hash")) {
                boughtMap[code] = bp
                hashedBooks.add(code)
            } else {
                relevant.remove(code)
                bm.setStatusById(code, bookStatus)
            }
            // Extra handling applies only when the prior status has bit 0x2000 set. A purchase
            // started in this session either starts a download or shows an error; any other
            // purchase gets status 16384.
            if (bookStatus and 0x2000 != 0) {
                if (wasPending) {
                    val ticket2 = bp.hash
                    if (ticket2 != null && ticket2.contains("_hash")) {
                        bm.startDownloadWithSpaceCheck(bm.context, book, bp, false, false)
                    } else {
                        bm.setStatusById(code, bookStatus)
                        bm.showError(null, bm.context.getString(R.string.error_purchase_failed))
                    }
                } else
                    bm.setStatusById(code, 16384)
            }
        }
        // Runs before the sweep so that pushed books join relevant and are not cleared.
        processPushedBooks(bookKeys, relevant)
        if (acknowledge) {
            val ids: List<String> = bm.ownedBookIds
            // Owned ids with no matching purchase lose their records. For example, owned {a,b,c}
            // and relevant {a,c} clears b and re-announces b's status.
            val missing = ids.toSet() - relevant
            for (code in missing) {
                boughtMap.remove(code)
                hashedBooks.remove(code)
                bought.remove(code)
                val bookStatus = bm.getBookStatus(code, false)
                bm.setStatusByIdNotify(code, bookStatus, false)
            }
        }
        if(firstCheck) {
            firstCheck = false
            prog.value = 1f
        }
    }

    /**
     * Fetches the list of books linked to the last push id and grants each known product a
     * purchase record. It returns early when there is no push id or the request fails. Ids shorter
     * than 4 chars or absent from products are ignored.
     */
    private suspend fun processPushedBooks(bookKeys: BookKeys, relevant:HashSet<String>) {
        val cId = UserSettings.getSettings().getLastUsedPush() ?: return
        val url = "${server}book_app_data/l.php?push=$cId"

        val resp = withContext(ContextSimplifierApp.ioDispatcher) {
            fetchText(url, 2)
        } ?: return

        val ids = resp.split(*charArrayOf())
        for (code in ids) {
            if (code.length < 4 || !products.containsKey(code))
                continue
            relevant.add(code)
            // Skipped only when the book is both hashed and recorded; otherwise it is marked
            // hashed before the hash request.
            if(hashedBooks.contains(code) && boughtMap[code] != null)
                continue
            hashedBooks.add(code)

            val book = BookPurchase(code, Purchase.PurchaseState.PURCHASED)
            book.key = bookKeys.tempKeyFor(code).replace("", "")
            // The first hash is a temporary ticket built from the book id and push id. requestHash
            // trades it for the real one.
            book.hash = "{ \"download_ticket\": \"$code|$cId\", \"for_book\": \"$code\", \"temp_hash\": \"$cId\" }"

            val m2 = withContext(ContextSimplifierApp.ioDispatcher) {
                book.requestHash()
            }
            if (m2 != null) {
                // Only a reply containing "_hash" replaces the temporary data and adds the record.
                // Status 16384 is still set whether or not this succeeds.
                if (m2.contains("_hash")) {
                    book.hash = m2
                    book.key = bookKeys.keyFor(code)
                    boughtMap[code] = book
                }
            }
            bm.setStatusById(code, 16384)
        }
    }

    /**
     * Queued on the same chain as purchase batches, so the delay starts only after earlier jobs
     * finish. It ends with a forced refresh.
     */
    fun scheduleDataUpdate(timeout: Long) {
        val t0 = purchaseJob
        purchaseJob = scope.launch {
            t0?.join()
            delay(1L*timeout)
            updatePurchaseData(true)
        }
    }

    /**
     * Returns early when no books are owned, when an earlier refresh is still active, or when
     * unforced and less than 4000 ms since the last start. For example, a start at 10000 ms and an
     * unforced call at 12500 ms gives 2500 < 4000, so nothing runs.
     */
    fun updatePurchaseData(force: Boolean) {
        if(bm.ownedBookIds.isEmpty())
            return
        val t0 = purchaseDataJob
        if(t0 != null && t0.isActive)
            return
        if(!force && Date().time - lastTs < 4000)
            return
        lastTs = Date().time
        purchaseDataJob = scope.launch {
            // Waits for a connection, loads the catalog once, then queries in-app purchases. The
            // answer arrives in onQueryPurchasesResponse.
            reconnectClientIfNeeded()
            if(!hasProducts()) {
                val tmp = bm.ownedBookIds
                updateProductCatalog(tmp)
            }
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            bc!!.queryPurchasesAsync(params, this@BillingManager)
        }
    }

    /**
     * Each card method follows the same order: ready flag, payment box, customer id. Any failure
     * along the way calls postAction(null); otherwise the callback object receives postAction.
     */
    fun deleteCreditCard(id: Int, postAction: (Int?) -> Unit) {
        if (!ready) {
            postAction(null)
            return
        }
        val pb = getPaymentBox()
        if (pb == null) {
            Log.w("Purchaseton2: ", "Pbox is not ready!")
            postAction(null)
            return
        }
        deleteCardJob = ContextSimplifierApp.appScope.async {
            val cid = fetchCid()
            if(cid < 0) {
                Log.w("Purchaseton2: ", "Unable to get proper cId!")
                postAction(null)
            } else
                pb.removeAddedCard(id, cid.toString(), DeleteCcCallback(postAction))
        }
    }

    /**
     * Same readiness and customer-id steps as deleteCreditCard, but opens the add-card flow.
     */
    fun showSaveCard(postAction: (Int?) -> Unit) {
        if (!ready) {
            postAction(null)
            return
        }
        val pb = getPaymentBox()
        if (pb == null) {
            Log.w("Purchaseton2: ", "Pbox is not ready!")
            postAction(null)
            return
        }
        saveCardJob = ContextSimplifierApp.appScope.async {
            val cid = fetchCid()
            if(cid < 0) {
                Log.w("Purchaseton2: ", "Unable to get proper cId!")
                postAction(null)
            } else
                pb.addNewCard(cid.toString(), null, AddCcCallback(this, postAction))
        }
    }


    /**
     * Charges a book through the payment box, either with a new card (id null) or with a saved
     * card id. It needs readiness, a box and a push id. The book gets status 1024 before any
     * network work, and the prior status is restored if the order or customer id cannot be
     * obtained.
     */
    fun startPaymentProcessing(user: String, bookId: String, id: Int?, postAction: (Int?) -> Unit) {
        if(!ready) {
            postAction(null)
            return
        }
        val pb=getPaymentBox()
        if(pb==null) {
            Log.w("Purchaseton2: ", "Pbox is not ready!")
            postAction(null)
            return
        }
        val lastPush = UserSettings.getSettings().getLastUsedPush()
        if(lastPush == null) {
            Log.w("Purchaseton2: ", "No push id set yet!")
            postAction(null)
            return
        }

        bm.setStatusByIdNotify(bookId, 1024, true)
        // A value containing '@' is used as the email and one starting with '+' as the phone; any
        // other value sets neither.
        if(user.contains('@'))
            pb.config().setUserEmail(user)
        else if(user.startsWith('+'))
            pb.config().setUserPhone(user)

        var ord = 0
        var amount = 0f
        processingJob = ContextSimplifierApp.appScope.async {
            // fetchOrderId does its network request on the calling thread, so it runs on the IO
            // dispatcher.
            withContext(ContextSimplifierApp.ioDispatcher) {
                val order = fetchOrderId(bookId)
                ord = order.first
                amount = order.second
            }
            val cId = fetchCid()
            // An order id of -1 or a customer id of -1 marks a failed lookup.
            if (ord > 0 && cId >= 0) {
                // The order description shown to the payment box is built from the book title.
                val orderInfo = "Эл. контент «${bm.getBookTitle(bookId)}"
                if (id == null)
                    pb.createPayment(amount, orderInfo, ord.toString(), cId.toString(), null, PboxPaymentCallback(this@BillingManager, bookId, postAction))
                else {
                    val callback2 = PboxAddCcCallback(pb, this@BillingManager, bookId, postAction)
                    pb.createCardPayment(amount, cId.toString(), id, orderInfo, ord.toString(), callback = callback2)
                }
            }
            else {
                val bookStatus = bm.getBookStatus(bookId, false)
                bm.setStatusByIdNotify(bookId, bookStatus, false)
                Log.w("Purchaseton2: ", "Unable to get pre-p params: ord was $ord$cId")
                postAction(null)
            }
        }
    }

    val isReady: Boolean get() { return ready; }

    /**
     * Same steps as the other card methods; the list reaches postAction through
     * GetApprovedCcsCallback.
     */
    fun listCreditCards(postAction: (List<CardInfo>?) -> Unit) {
        if (!ready) {
            postAction(null)
            return
        }
        val pb = getPaymentBox()
        if (pb == null) {
            Log.w("Purchaseton2: ", "Pbox is not ready!")
            postAction(null)
            return
        }
        listCardsJob = ContextSimplifierApp.appScope.async {
            val cid = fetchCid()
            if (cid < 0) {
                Log.w("Purchaseton2: ", "Unable to get proper cId!")
                postAction(null)
            } else
                pb.getAddedCards(cid.toString(), GetApprovedCcsCallback(postAction))
        }
    }

    val isConnected: Boolean get () {
        return bc?.connectionState == BillingClient.ConnectionState.CONNECTED
    }

    /**
     * Loops until connected, retrying every 4000 ms, so a caller can stay suspended for as long as
     * the service is unreachable.
     */
    private suspend fun reconnectClientIfNeeded(){
        do {
            if (isConnected)
                return
            ensureConnected()
            delay(4000)
        } while (true)
    }

    /**
     * Starts the billing connection and refreshes prices in the background; the network fetch
     * stays off the calling thread.
     */
    fun initBilling() {
        ensureConnected()
        ContextSimplifierApp.ioScope.launch {
            updatePrices()
        }
    }

    /**
     * Expects two parts, the base price then the premium price. A parse error is logged; if only
     * the second part fails, basePrice keeps its new value and premPrice its old one.
     */
    private fun updatePrices() {
        val prices = fetchText("${server}book_app_data/b.php?book_id=_service", 2)

        val error: String
        if (prices == null)
            error = "Network error while updating ps!"
        else if (prices.substring(0, 1) == "")
            error = "Error updating ps :$prices"
        else {
            val data = prices.split(*charArrayOf())
            if (data.size != 2)
                error = "Wrong data for pp :$prices"
            else {
                try {
                    basePrice = data[0].toFloat()
                    premPrice = data[1].toFloat()
                } catch (t: Exception) {
                    Log.w("Purchaseton2: ", "Error parsing pp :$t")
                }
                return
            }
        }
        Log.w("Purchaseton2: ", error)
    }

    /**
     * Builds one in-app Product per id, reusing the builder. A failed request is only logged, and
     * the response code is returned so that updateProductCatalog can fall back to SKU details.
     */
    private suspend fun queryProductDetails(ids: List<String>): ProductsResult {
        val productBuilder = QueryProductDetailsParams.Product.newBuilder()
        val productList = ArrayList<QueryProductDetailsParams.Product>(ids.size)
        for (id in ids) {
            productList.add(productBuilder.setProductId(id).setProductType(BillingClient.ProductType.INAPP).build())
        }
        val prodParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
        val queryResult = bc!!.queryProductDetails(prodParams)
        if (queryResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK)
            Log.w("Purchaseton2: ", "Product details request failed with ${queryResult.billingResult.responseCode}")
        val items = queryResult.productDetailsList
        val detailItems = ArrayList<ProductItem>()
        if (items != null)
            for (item in items)
                detailItems += ProductItem(item, null)
        return ProductsResult(detailItems, queryResult.billingResult.responseCode)
    }

    /**
     * Wraps the callback API in suspendCoroutine; the listener resumes it exactly once, with
     * whatever list arrived.
     */
    private suspend fun querySkuDetails(ids: List<String>): ProductsResult = suspendCoroutine { cont ->
        val skuBuilder = SkuDetailsParams.newBuilder()
        val skuParams = skuBuilder.setSkusList(ids).setType(BillingClient.ProductType.INAPP).build()
        bc!!.querySkuDetailsAsync(skuParams) { billingResult, skuDetailsList ->
            val detailItems = ArrayList<ProductItem>()
            if (skuDetailsList != null)
                for (item in skuDetailsList)
                    detailItems += ProductItem(null, item)
            cont.resume(ProductsResult(detailItems, billingResult.responseCode))
        }
    }

    /**
     * Loads catalog entries for the given ids and stores each under its product id or SKU. The
     * older SKU query is used when the feature check fails or the product query answers
     * FEATURE_NOT_SUPPORTED.
     */
    private suspend fun updateProductCatalog(ids: List<String>) {
        reconnectClientIfNeeded()
        // "fff" is the product details feature
        var result = if (bc!!.isFeatureSupported("fff").responseCode != BillingClient.BillingResponseCode.OK)
                            querySkuDetails(ids)
                        else
                            queryProductDetails(ids)
        if (result.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
            result = querySkuDetails(ids)

        val items = result.products
        for ((i, it) in items.withIndex()) {
            if (it.productDetails != null)
                products[it.productDetails.productId] = it
            else if (it.skuDetails != null)
                products[it.skuDetails.sku] = it
            else
                Log.e("Purchaseton2: ", "Unable to get product data, neither ProductDetails not SkuDetails request worked")
            if (firstCheck)
                // Fills the first half of the bar. With 4 items, i=0 gives 1/8=0.125 and the last
                // gives 4/8=0.5.
                prog.value = (i + 1f) / (items.size * 2)
        }
    }

    /**
     * Returns null until setReady(true). The box is created and configured on the first call after
     * that, and later calls return the same instance.
     */
    fun getPaymentBox():PaymentBox? {
        if(!ready) {
            return null
        }
        if(pbox==null){
            val len = BookCatalog2.PACKAGES_BY_ID.entries.size - 14
            pbox = PaymentSdk.initialize(len + 15139 + 531488, BookCatalog2.buildUrlKey("https://app.example/book_app_data/b.php?query=o"));
            val b = pbox!!.config();

            b.setTestMode(false);
            b.setPaymentSystem(PaymentSystem.NONE);
            b.setCurrencyCode("");
            b.setRecurrentMode(true);
            b.setFrameRequired(false);
            b.setLanguage(Language.ru);
            b.setRequestMethod(RequestMethod.POST);
            b.setAutoClearing(true);
            b.setCheckUrl("https://app.example/book_app_data/p.php");
            b.setResultUrl("https://app.example/book_app_data/p.php");
        }
        return pbox;
    }

    /**
     * Needs a catalog entry and a client. It uses ProductDetails when present and otherwise
     * SkuDetails. On OK the book gets status 1024 and joins pending, so the later result counts as
     * started in this session; on failure the prior status is restored.
     */
    fun launchBillingFlow(bookId: String, activity: Activity) {
        val productDetails = products[bookId] ?: return
        if(bc==null)
            return
        val params = if(productDetails.productDetails != null){
            val productDetailsParamsList = listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails.productDetails)
                    .build())
            BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
        }
        else {
            BillingFlowParams.newBuilder().setSkuDetails(productDetails.skuDetails!!)
        }
        val rc = bc!!.launchBillingFlow(activity, params.build()).responseCode
        if (rc == BillingClient.BillingResponseCode.OK) {
            bm.setStatusByIdNotify(bookId, 1024, true)
            pending.add(bookId)
        } else {
            Log.w("Purchaseton2: ", "Billing flow failed with $rc")
            val bookStatus = bm.getBookStatus(bookId, false)
            bm.setStatusByIdNotify(bookId, bookStatus, false)
        }
    }

    /**
     * Builds a new client when there is none or the old one is closed, and starts connecting when
     * disconnected. A client that is already connecting is left alone.
     */
    private fun ensureConnected() {
        if(bc == null || bc!!.connectionState == BillingClient.ConnectionState.CLOSED)
            bc = BillingClient.newBuilder(bm.context).setListener(this as PurchasesUpdatedListener).enablePendingPurchases().build()
        if (bc != null && bc!!.connectionState == BillingClient.ConnectionState.DISCONNECTED)
            bc!!.startConnection(this as BillingClientStateListener)
    }

    fun hasProducts(): Boolean {
            return products.isNotEmpty()

    }

    val progress: LiveData<Float>
        get() = prog

    /**
     * True only for books whose last processed purchase was in PENDING state.
     */
    fun isPurchased(bookId: String): Boolean {
        return bought.contains(bookId)
    }

    /**
     * Returns null when the book is not in the catalog or has no one-time offer price.
     */
    fun getFormattedPrice(bookId: String): String? {
        val details = products[bookId] ?: return null
        val rub = bm.context.getString(R.string.roubles)
        return if (details.productDetails != null) {
            val details2 = details.productDetails.oneTimePurchaseOfferDetails
            if (details2 != null && details2.formattedPrice != null)
                details2.formattedPrice.replace("", rub)
            else null
        }
        else if (details.skuDetails != null) {
            val details2 = details.skuDetails.price
            details2.replace("", rub)
        }
        else null
    }

    fun isHashed(bookId: String): Boolean {
        return hashedBooks.contains(bookId)
    }

    fun getPrice(bookId: String): Float {
        // Books listed in the catalog's bookIdList use the premium price; all others use the base
        // price.
        return if(BookCatalog2.INSTANCE.bookIdList.contains(bookId)) premPrice else basePrice
    }

    fun hasProductDetails(bookId: String): Boolean {
        return products[bookId] != null
    }

    /**
     * Gates getPaymentBox and every card and payment method.
     */
    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun getBookPurchase(bookId: String): BookPurchase? {
        return boughtMap[bookId]
    }

    /**
     * Returns the server-side customer id, cached after the first success. A locally generated
     * UUID is saved in settings once, then sent to the server. A network error or a non-numeric
     * reply returns -1 and leaves the cache empty, so the next call retries.
     */
    private suspend fun fetchCid(): Int {
        val tmpCId = cachedCid
        if(tmpCId!=null)
            return tmpCId
        val settings = UserSettings.getSettings()
        val cId = if(settings.getCId() == null) {
                        val tmp = UUID.randomUUID().toString()
                        settings.saveCId(bm.context, tmp)
                        tmp
                    }
                    else
                        settings.getCId()!!
        val url = "${server}book_app_data/c.php?t=$cId"
        val resp = withContext(ContextSimplifierApp.ioDispatcher) {
            fetchText(url, 2)
        } ?: run {
            Log.w("Purchaseton2: ", "Network error while getting c id!")
            return -1
        }
        if (resp.substring(0, 1) == "") {
            Log.w("Purchaseton2: ", "Error getting c id :${resp}")
            return -1
        }

        val cId2 = resp.toIntOrNull()
        if(cId2 == null) {
            Log.w("Purchaseton2: ", "$resp is not recognized as number")
            return -1
        }
        val innerId = cId2.toInt()
        cachedCid = innerId
        return innerId
    }

    /**
     * Blocking request for an order id and amount for one book. It returns (-1, 0f) when there is
     * no push id, the request fails, or the reply does not split into exactly two parts; otherwise
     * it returns the first part as the id and the second as the amount.
     */
    internal fun fetchOrderId(bookId: String): Pair<Int, Float> {
        val lastPush = UserSettings.getSettings().getLastUsedPush()
        if(lastPush == null) {
            Log.w("Purchaseton2: ", "No push id yet!")
            return Pair(-1, 0f)
        }
        val resp = fetchText("${server}book_app_data/i.php?book_id=$bookId&test=0&push=${lastPush}",2)
        if (resp == null) {
            Log.w("Purchaseton2: ", "Network error while getting order id!")
            return Pair(-1, 0f)
        }
        if (resp.substring(0, 1) == "") {
            Log.w("Purchaseton2: ", "Error getting order id :${resp}")
            return Pair(-1, 0f)
        }

        val data = resp.split(*charArrayOf())
        if (data.size != 2) {
            Log.w("Purchaseton2: ", "Error getting order id :${resp}")
            return Pair(-1, 0f)
        }
        return Pair(data[0].toInt(), data[1].toFloat())
    }
}
