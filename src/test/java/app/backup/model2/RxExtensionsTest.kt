package app.backup.model2

import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test

class RxExtensionsTest {
    @Test
    fun blockingAwaitRethrowsTheError() {
        val error = IllegalStateException("broken")
        try {
            Observable.error<Int>(error).blockingAwait()
            fail()
        } catch (e: IllegalStateException) {
            assertSame(error, e)
        }
        Observable.just(1, 2).blockingAwait()
    }

    @Test
    fun nullIsAnEmptyMaybeThatMapsToEmpty() {
        assertNull((null as String?).toMaybe().map { it!!.length }.value)
        assertEquals(3, "abc".toMaybe().map { it.length }.value)
        assertEquals(listOf(1, 2, 3), sequenceOf(listOf(1), listOf(2, 3)).flattenIterables())
    }
}
