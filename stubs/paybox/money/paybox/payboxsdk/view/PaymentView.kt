// Stand-in for the PayBox payment SDK: the view that would show the processor's card form. There is no
// processor, so it stays empty.
package money.paybox.payboxsdk.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import payment.PaymentLoadingListener

class PaymentView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var listener: PaymentLoadingListener? = null

    fun setListener(listener: PaymentLoadingListener) {
        this.listener = listener
    }
}
