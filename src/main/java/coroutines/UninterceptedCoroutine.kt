/*
 * Wraps a suspend block and its receiver the same way, but as a restricted continuation whose
 * context is always empty.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "UNCHECKED_CAST")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

internal class UninterceptedCoroutine<R, T>(
    completion: Continuation<T>,
    val block: suspend R.() -> T,
    val receiver: R
) : RestrictedContinuationImpl(completion as Continuation<Any?>) {

    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                label = 1
                result.getOrThrow()
                return (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this as Continuation<T>)
            }
            1 -> {
                label = 2
                // The block's result or failure is passed back at this step, and any further
                // resume throws.
                return result.getOrThrow()
            }
            else -> throw IllegalStateException("This coroutine had already completed")
        }
    }
}
