@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "UNCHECKED_CAST")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Создаёт совместный маршрут без перехвата. Если блок сам является [BaseContinuationImpl], используется его create(),
 * иначе блок заключается в [UninterceptedCoroutine] (пустой контекст) или в [InterceptedCoroutine].
 */
internal fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    // Every branch gets probeCompletion rather than completion, so its context decides which
    // wrapper is built.
    val probeCompletion = probeCoroutineCreated(completion)
    // A compiled suspend lambda is already a BaseContinuationImpl, and its create() returns a
    // fresh state machine bound to receiver.
    if (this is BaseContinuationImpl)
        return create(receiver, probeCompletion)
    val context = probeCompletion.context
    // An empty context has no interceptor to carry, so the lighter restricted wrapper is enough.
    return if (context === EmptyCoroutineContext)
        UninterceptedCoroutine(probeCompletion, this, receiver) as Continuation<Unit>
    else
        InterceptedCoroutine(probeCompletion, context, this, receiver) as Continuation<Unit>
}

/**
 * Если [Continuation] является [ContinuationImpl], возвращает его перехваченную версию, иначе сам [Continuation].
 */
internal fun <T> Continuation<T>.intercepted(): Continuation<T> =
        ((this as? ContinuationImpl)?.intercepted() ?: this) as Continuation<T>
