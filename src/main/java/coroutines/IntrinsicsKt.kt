package coroutines.intrinsics

import coroutines.createCoroutineUnintercepted as createCoroutineUninterceptedImpl
import coroutines.intercepted as interceptedImpl
import coroutines.coroutineSuspended as coroutineSuspendedImpl
import kotlin.coroutines.Continuation

/**
 * Creates unintercepted coroutine with receiver type [R] and result type [T].
 */
public fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(receiver: R, completion: Continuation<T>): Continuation<Unit> =
    createCoroutineUninterceptedImpl(receiver, completion)

/**
 * Creates unintercepted coroutine without receiver and with result type [T].
 */
public fun <T> (suspend () -> T).createCoroutineUnintercepted(completion: Continuation<T>): Continuation<Unit> =
    createCoroutineUninterceptedImpl(completion)

/**
 * Returns the intercepted form of this continuation.
 */
public fun <T> Continuation<T>.intercepted(): Continuation<T> =
    interceptedImpl()

/**
 * Obtains the suspension marker object.
 */
public fun coroutineSuspended(): Any =
    coroutineSuspendedImpl
