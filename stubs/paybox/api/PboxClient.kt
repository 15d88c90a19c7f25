// Stand-in for the PayBox payment SDK: the client interface the app's card-payment callback uses.
package api

import payment.ApiError
import payment.PboxResponse

interface PboxClient {
    fun addCard(paymentId: Int, callback: (PboxResponse?, ApiError?) -> Unit)
}
