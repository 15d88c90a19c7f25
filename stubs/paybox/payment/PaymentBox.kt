// Stand-in for the PayBox payment SDK: the client that PaymentSdk.initialize hands out. It reaches no
// payment processor, so it answers unpaid: no saved cards, and no card is added and no payment succeeds.
package payment

import api.PboxClient
import money.paybox.payboxsdk.view.PaymentView

class PaymentBox internal constructor(val merchantId: Int, private val secretKey: String) : PboxClient {
    private val config = PaymentConfig()
    private var view: PaymentView? = null

    fun config(): PaymentConfig = config

    fun attachView(view: PaymentView) {
        this.view = view
    }

    fun getAddedCards(userId: String, callback: (ArrayList<CardInfo>?, ApiError?) -> Unit) =
        callback(ArrayList(), null)

    fun removeAddedCard(cardId: Int, userId: String, callback: (CardInfo?, ApiError?) -> Unit) =
        callback(null, ApiError("card $cardId of $userId not found"))

    fun addNewCard(userId: String, postLink: String?, callback: (PboxResponse?, ApiError?) -> Unit) =
        callback(null, unreachable())

    fun createPayment(amount: Float, description: String, orderId: String, userId: String,
                      extraParams: Map<String, String>?, callback: (PboxResponse?, ApiError?) -> Unit) =
        callback(null, unreachable())

    fun createCardPayment(amount: Float, userId: String, cardId: Int, description: String, orderId: String,
                          extraParams: Map<String, String>? = null, callback: (PboxResponse?, ApiError?) -> Unit) =
        callback(null, unreachable())

    override fun addCard(paymentId: Int, callback: (PboxResponse?, ApiError?) -> Unit) =
        callback(null, ApiError("payment $paymentId not found"))

    fun checkPaymentStatus(paymentId: Int, callback: (PaymentStatus?, ApiError?) -> Unit) =
        callback(null, ApiError("payment $paymentId not found"))

    private fun unreachable() = ApiError("no payment processor for merchant $merchantId")
}

/** The settings the app gives before it pays; kept as given. */
class PaymentConfig internal constructor() {
    private val values = HashMap<String, Any>()
    fun setUserEmail(email: String) { values["user_email"] = email }
    fun setUserPhone(phone: String) { values["user_phone"] = phone }
    fun setTestMode(test: Boolean) { values["test_mode"] = test }
    fun setPaymentSystem(system: options.PaymentSystem) { values["payment_system"] = system }
    fun setCurrencyCode(code: String) { values["currency"] = code }
    fun setRecurrentMode(recurrent: Boolean) { values["recurrent"] = recurrent }
    fun setFrameRequired(frame: Boolean) { values["frame"] = frame }
    fun setLanguage(language: options.Language) { values["language"] = language }
    fun setRequestMethod(method: options.RequestMethod) { values["request_method"] = method }
    fun setAutoClearing(auto: Boolean) { values["auto_clearing"] = auto }
    fun setCheckUrl(url: String) { values["check_url"] = url }
    fun setResultUrl(url: String) { values["result_url"] = url }
}
