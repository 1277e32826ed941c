package app.util

import app.sort.ValueComparator
import ordering.SortableItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilsTest {
    @Test
    fun hexUsesTwoLowerCaseDigitsPerByte() =
        assertEquals("00ab7f80ff", byteArrayOf(0, 0xAB.toByte(), 0x7F, 0x80.toByte(), -1).toHex())

    @Test
    fun listsHoldingNullNeverMatchByDefault() {
        assertTrue(listOf(1, 2).areListsEqual(listOf(1, 2)))
        assertFalse(listOf(1, 2).areListsEqual(listOf(1)))
        assertFalse(listOf<Int?>(null).areListsEqual(listOf(null)))
        assertTrue(listOf<Int?>(null).areListsEqual(listOf(null)) { a, b -> a == b })
    }

    @Test
    fun extremeSortOrdersCompareWithoutOverflow() {
        fun item(order: Int) = object : SortableItem { override val sortOrder = order }
        val sorted = listOf(item(Int.MAX_VALUE), item(Int.MIN_VALUE), item(0)).sortedWith(ValueComparator())
        assertEquals(listOf(Int.MIN_VALUE, 0, Int.MAX_VALUE), sorted.map { it.sortOrder })
    }
}
