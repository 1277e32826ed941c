package coroutines

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * The marker returned by a suspending function that has suspended.
 */
public val coroutineSuspended: Any
    get() = COROUTINE_SUSPENDED
