// Stand-in for the PayBox payment SDK: its entry point.
package sdk

import payment.PaymentBox

object PaymentSdk {
    fun initialize(merchantId: Int, secretKey: String): PaymentBox = PaymentBox(merchantId, secretKey)
}
