// Stand-in for the PayBox payment SDK: the result types its callbacks carry.
package payment

class ApiError(private val text: String) {
    fun message(): String = text
    override fun toString(): String = "ApiError: $text"
}

class PboxResponse(private val state: String?, private val paymentId: Int?) {
    fun status(): String? = state
    fun code(): Int? = paymentId
}

class PaymentStatus(val result: String?, val state: String?)

/** A saved card; status "approved" marks a card that can pay. */
class CardInfo(val id: String?, val name: String?, private val state: String?) {
    fun status(): String? = state
}

interface PaymentLoadingListener {
    fun showLoading()
    fun hideLoading()
}
