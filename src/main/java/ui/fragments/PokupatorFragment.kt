/*
 * Runs the screen for buying a book. It shows the book's title and price and lets the user pick a
 * Google account. It can list, add and delete saved cards, and it runs a payment inside an
 * embedded payment view. onCreateView binds the views to an activity-scoped BookSettingsViewModel:
 * its lastBookId LiveData fills the account field and enables the pay button, and its progress
 * LiveData drives the status line. Every payment action goes through the BillingManager singleton
 * and reports back through callbacks. paymentFullscreen is true, and the screen orientation is
 * locked, while the payment view is shown.
 */
package ui.fragments

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import payment.CardInfo
import app.navigation.AppHelper
import app.navigation.NavigationManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import money.paybox.payboxsdk.view.PaymentView
import payment.PaymentLoadingListener
import ru.tortatec.ifranktalesoftheeurope.R
import ru.tortatec.ifranktalesoftheeurope.processing.BillingManager
import ru.tortatec.ifranktalesoftheeurope.processing.BookManager
import ru.tortatec.ifranktalesoftheeurope.utils.ContextSimplifierApp
import app.viewmodel.BookSettingsViewModel
import java.util.Locale

class PokupatorFragment : Fragment(), PaymentLoadingListener {
    
    private lateinit var googleAccountCatcher: ActivityResultLauncher<Intent>
    private lateinit var pokupatorVM: BookSettingsViewModel
    private lateinit var pboxView: PaymentView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var payButt: Button
    private lateinit var addButt: Button
    private lateinit var delButt: Button
    private lateinit var xbutt: Button
    /**
     * Null until setBookId or updateBookInfo supplies it; updateBookInfo falls back to
     * NavigationManager when it is still null.
     */
    private var bookId: String? = null
    /**
     * Set by showPaymentView and cleared by hidePaymentView; onCloseClick and isPaymentFullscreen
     * read it.
     */
    private var paymentFullscreen: Boolean = false
    
    /**
     * Only stores the id; it is picked up the next time updateBookInfo runs, in onCreateView or
     * when the fragment is shown again.
     */
    fun setBookId(bookId: String?) {
        this.bookId = bookId
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_pokupator, container, false)
        
        val ah = AppHelper.getInstance()
        v.findViewById<TextView>(R.id.account_choice_title).setTypeface(ah.defaultTypeface, Typeface.NORMAL)
        v.findViewById<TextView>(R.id.account_choice_text).setTypeface(ah.defaultTypeface, Typeface.NORMAL)
        v.findViewById<Button>(R.id.choose_account_button).setTypeface(ah.defaultTypeface, Typeface.NORMAL)
        v.findViewById<TextView>(R.id.account_value).setTypeface(ah.defaultTypeface, Typeface.NORMAL)
        v.findViewById<TextView>(R.id.buying_book_text).setTypeface(ah.defaultTypeface, Typeface.NORMAL)
        v.findViewById<TextView>(R.id.book_name).setTypeface(ah.defaultTypeface, Typeface.BOLD)
        v.findViewById<TextView>(R.id.price_text_text).setTypeface(ah.defaultTypeface, Typeface.NORMAL)
        v.findViewById<TextView>(R.id.price_value).setTypeface(ah.defaultTypeface, Typeface.BOLD)
        v.findViewById<TextView>(R.id.last_payment_status).setTypeface(ah.italicTypeface, Typeface.ITALIC)
        v.findViewById<TextView>(R.id.cc_text).setTypeface(ah.defaultTypeface, Typeface.NORMAL)
        v.findViewById<TextView>(R.id.cc_description).setTypeface(ah.defaultTypeface, Typeface.NORMAL)
        pboxView = v.findViewById(R.id.pbox_view)
        loadingProgress = v.findViewById(R.id.pbox_loading)
    
        payButt = v.findViewById(R.id.alt_pay_button)
        payButt.setTypeface(ah.defaultTypeface, Typeface.NORMAL)
        addButt = v.findViewById(R.id.add_cc_button)
        addButt.setTypeface(ah.defaultTypeface, Typeface.NORMAL)
        delButt = v.findViewById(R.id.delete_cc_button)
        delButt.setTypeface(ah.defaultTypeface, Typeface.NORMAL)
        
        // Scoped to the activity, so every fragment that asks the same activity's provider gets
        // this instance and its LiveData.
        pokupatorVM = ViewModelProvider(requireActivity())[BookSettingsViewModel::class.java]
        // Runs before selectBook so that a bookId taken from NavigationManager is the one
        // selected; an id that is still null is passed as an empty string.
        updateBookInfo(v)
        pokupatorVM.selectBook(bookId ?: "")
        
        // The picked account comes back in onAccountResult.
        googleAccountCatcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onAccountResult)
        
        addButt.setOnClickListener(::onAddCardClick)
        delButt.setOnClickListener(::onDeleteCardClick)
        payButt.setOnClickListener(::onPayClick)
        // Each emitted value is written into the account field at full opacity and enables the pay
        // button; the field is looked up through the fragment's view, so a missing view only skips
        // the text.
        pokupatorVM.lastBookId.observe(viewLifecycleOwner) {
            val tv = view?.findViewById<TextView>(R.id.account_value)
            if (tv != null) {
                tv.text = it
                tv.alpha = 1.0f
            }
            payButt.isEnabled = true
        }
        
        // A null status hides the line, -1 shows a generic error and any other value is treated as
        // a payment id to query.
        pokupatorVM.progress.observe(viewLifecycleOwner) { progress ->
            updatePaymentStatus(progress)
        }
        
        v.findViewById<Button>(R.id.choose_account_button).setOnClickListener(::onChooseAccountClick)
        xbutt = v.findViewById(R.id.close_button_x)
        xbutt.setOnClickListener(::onCloseClick)
        
        // Hands the payment view to the billing payment box, if there is one, and registers this
        // fragment to receive its loading callbacks.
        BillingManager.getInstance().getPaymentBox()?.attachView(pboxView)
        pboxView.setListener(this)
        
        return v
    }
    
    /**
     * Fills in the book title and the formatted price. It does nothing when no non-blank id can be
     * found.
     */
    private fun updateBookInfo(root: View) {
        val ctx = requireContext()
        if (bookId == null) {
            bookId = NavigationManager.getInstance(ctx).getBookId()
        }
        if (!bookId.isNullOrBlank()) {
            root.findViewById<TextView>(R.id.book_name)?.text = BookManager.getInstance(ctx).getBookTitle(bookId!!)
            root.findViewById<TextView>(R.id.price_value)?.let {
                val price =  BillingManager.getInstance().getPrice(bookId!!)
                // Two decimals plus the ruble sign in the default locale; for example, a price of
                // 149.5 gives "149.50 ₽", with a comma as the separator in locales that use one.
                it.text = String.format(Locale.getDefault(),"%.2f \u20BD", price)
            }
        }
    }
    
    /**
     * Hide and show keep the same view, so the title and price are refreshed here to reflect an id
     * set while the fragment was hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            view?.let { updateBookInfo(it) }
        }
    }
    
    /**
     * The line first shows a "refreshing" text for the payment id, and then the payment box's
     * answer replaces it. Any failed or missing result gives an error text. Each known state maps
     * to its own message: partial and pending share one, then refunded, revoked, incomplete and
     * failed.
     */
    private fun updatePaymentStatus(status: Int?) {
        val tv = view?.findViewById<TextView>(R.id.last_payment_status)
        if (tv != null) {
            if (status == null) {
                tv.visibility = View.INVISIBLE
            } else {
                tv.visibility = View.VISIBLE
                if (status == -1) {
                    tv.text = getString(R.string.payment_generic_error)
                } else {
                    tv.text = getString(R.string.payment_status_refreshing,status)
                    BillingManager.getInstance().getPaymentBox()?.let { box ->
                        box.checkPaymentStatus(status) { result, errorId ->
                            tv.text = if (result == null || result.result != "ok") {
                                getString(R.string.payment_status_error, status)
                            } else if (result.state == "partial" || result.state == "pending") {
                                getString(R.string.payment_is_being_processed, status)
                            } else if (result.state == "refunded") {
                                getString(R.string.payment_was_refunded, status)
                            } else if (result.state == "revoked") {
                                getString(R.string.payment_was_cancelled, status)
                            } else if (result.state == "incomplete") {
                                getString(R.string.payment_timed_out, status)
                            } else if (result.state == "failed") {
                                getString(R.string.payment_pr_error, status)
                            } else if (result.state == "ok") {
                                // On "ok" the text is set directly, and after a 2000 ms delay sync
                                // is switched off through the view model using the text view's
                                // context.
                                tv.text = getString(R.string.payment_complete, status)
                                ContextSimplifierApp.appScope.launch {
                                    delay(2000)
                                    pokupatorVM.setSyncEnabled(false,tv.context)
                                }
                                return@checkPaymentStatus
                            } else {
                                // An unknown state leaves the "refreshing" text in place.
                                return@checkPaymentStatus
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Shows an arbitrary message on the same status line; a null message hides it.
     */
    private fun showPaymentStatus(status: String?) {
        val tv = view?.findViewById<TextView>(R.id.last_payment_status)
        if (tv != null) {
            if (status == null) {
                tv.visibility = View.INVISIBLE
            } else {
                tv.visibility = View.VISIBLE
                tv.text = status
            }
        }
    }
    
    /**
     * With no cards, it reports that there are none. Otherwise it shows the card dialog without
     * the "other" entry. Only a positive card id leads to deletion: a cancel (-1) or an id that
     * does not parse (-1) does nothing.
     */
    private fun onDeleteCardClick(view: View) {
        BillingManager.getInstance().listCreditCards { list ->
            if (list == null) {
                showPaymentStatus(getString(R.string.cc_none))
            } else {
                showCardDialog(list,false) {
                    if (it > 0) {
                        BillingManager.getInstance().deleteCreditCard(it) {
                            showPaymentStatus(
                                getString(
                                    if (it == null || it != 1) {
                                        R.string.cc_delete_failure
                                    } else {
                                        R.string.cc_delete_success
                                    }
                                )
                            )
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Opens the payment view for the save-card flow. When the callback arrives, the view is closed
     * and a non-null result is reported as success.
     */
    private fun onAddCardClick(view: View) {
        showPaymentView()
        BillingManager.getInstance().showSaveCard {
            hidePaymentView()
            showPaymentStatus(
                getString(
                    if (it != null) {
                        R.string.cc_add_success
                    } else {
                         R.string.cc_add_failure
                    }
                )
            )
        }
    }
    
    /**
     * Returns the orientation to unspecified, undoing the lock set in showPaymentView, and brings
     * back the close button.
     */
    fun hidePaymentView() {
        pboxView.visibility = View.GONE
        xbutt.visibility = View.VISIBLE
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        paymentFullscreen = false
    }
    
    fun isPaymentFullscreen(): Boolean {
        return paymentFullscreen
    }
    
    /**
     * Maps each of the four display rotations to a fixed orientation. For example, ROTATION_90
     * becomes SCREEN_ORIENTATION_LANDSCAPE and ROTATION_270 becomes
     * SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
     */
    private fun showPaymentView() {
        paymentFullscreen = true
        val act = requireActivity()
        // Lock the current orientation while the payment view is shown
        val rotation = act.windowManager.defaultDisplay.rotation
        if (rotation == Surface.ROTATION_0) {
            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        if (rotation == Surface.ROTATION_90) {
            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        if (rotation == Surface.ROTATION_270) {
            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        }
        if (rotation == Surface.ROTATION_180) {
            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        }
        pboxView.visibility = View.VISIBLE
        xbutt.visibility = View.GONE
    }
    
    /**
     * A null cardId means the payment runs without a saved card. The non-null assertion on
     * lastBookId depends on onPayClick having checked it. The callback's result is saved into the
     * view model, which emits it through progress and so into updatePaymentStatus.
     */
    private fun startPayment(cardId: Int?) {
        if (bookId == null) return
        showPaymentView()
        BillingManager.getInstance().startPaymentProcessing(pokupatorVM.lastBookId.value!!,bookId!!,cardId) {
            hidePaymentView()
            // Schedules a billing data update with the value 2000.
            BillingManager.getInstance().scheduleDataUpdate(2000)
            pokupatorVM.saveProgress(it)
        }
    }
    
    /**
     * Does nothing until an account value exists and a book id is known. Without saved cards it
     * pays straight away; otherwise it shows the dialog with an "other card" entry.
     */
    private fun onPayClick(view: View) {
        if (pokupatorVM.lastBookId.value == null) return
        if (bookId.isNullOrBlank()) return
        BillingManager.getInstance().listCreditCards { list ->
            if (list == null) {
                startPayment(null)
            } else {
                showCardDialog(list,true) {
                    // 0 means the "other" entry was chosen, so the payment starts without a saved
                    // card. Values above 1 are passed on as the card id, and a cancel (-1) starts
                    // nothing.
                    if (it == 0) {
                        startPayment(null)
                    } else if (it > 1) {
                        startPayment(it)
                    }
                }
            }
        }
    }
    
    /**
     * The first entry is preselected, and cardIndex follows the user's taps. OK maps an index past
     * the card list, which can only be the added "other" entry, to 0. Any other index maps to that
     * card's numeric id, or -1 if the id is missing or not numeric. Cancel gives -1. For example,
     * with two cards plus "other", choosing index 2 gives 0.
     */
    private fun showCardDialog(cards:List<CardInfo>, allowOtherCard:Boolean, postAction: (Int) -> Unit) {
        val builder = AlertDialog.Builder(requireContext())
        val cardNames = cards.map { it.name!! }.toMutableList()
        if (allowOtherCard) {
            cardNames.add(getString(R.string.cc_other))
        }
        var cardIndex = 0
        builder.setTitle(getString(R.string.cc_choose))
        builder.setSingleChoiceItems(cardNames.toTypedArray(),cardIndex) { d, n ->
            cardIndex = n
        }
        builder.setPositiveButton(R.string.alert_ok) { _, _ ->
            val nr = if (cardIndex >= cards.size) {
                0
            } else {
                cards[cardIndex].id?.toIntOrNull() ?: -1
            }
            postAction(nr)
        }
        builder.setNegativeButton(R.string.alert_cancel) { _, _ ->
            postAction(-1)
        }
        builder.show()
    }
    
    /**
     * Called by the payment view through PaymentLoadingListener while it loads.
     */
    override fun showLoading() {
        loadingProgress.visibility = View.VISIBLE
    }
    
    override fun hideLoading() {
        loadingProgress.visibility = View.GONE
    }
    
    /**
     * While the payment view is up, the close button only leaves it; otherwise it switches sync
     * off through the view model.
     */
    private fun onCloseClick(view: View) {
        if (paymentFullscreen) {
            hidePaymentView()
        } else {
            pokupatorVM.setSyncEnabled(false, view.context)
        }
    }
    
    private fun onChooseAccountClick(view: View) {
        // Limits the picker to accounts of type "com.google". API 23 and newer use the shorter
        // overload; older versions use the one that also takes alwaysPromptForAccount, passed as
        // false.
        val options = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AccountManager.newChooseAccountIntent(null, null,arrayOf("com.google"), null,null, null,null)
        } else{
            AccountManager.newChooseAccountIntent(null, null,arrayOf("com.google"),false,null,null,null,null)
        }
        googleAccountCatcher.launch(options)
    }
    
    /**
     * Only a RESULT_OK reply that carries an account name links the account; cancels and empty
     * replies are ignored.
     */
    private fun onAccountResult(activityResult: ActivityResult) {
        if (activityResult.resultCode == Activity.RESULT_OK) {
            val res = activityResult.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            if (res != null) {
                pokupatorVM.linkAccount(requireContext(),res)
            }
        }
    }
    
    companion object {
        private var LOG_TAG = "PokupatorFragment: "
        /**
         * Returns a bare instance; the book id must be given separately through setBookId.
         */
        fun newInstance() : PokupatorFragment {
            return PokupatorFragment()
        }
    }
}
