package app.media

import app.backup.model3.ItemId
import app.backup.model3.MediaItem
import app.backup.model3.MediaKind
import app.media.common.SortDirection
import app.media.common.SortField
import app.media.common.SortOption
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.URI

/** The order the media list (and the viewer's pages) show photos and videos in. */
class SortComparatorsTest {

    private fun item(id: String, taken: Long, size: Long) = MediaListItem(object : MediaItem {
        override val itemId = object : ItemId {}
        override val id = id
        override val fileSize: Long? = size
        override val fileName: String? = "$id.jpg"
        override val thumbnailUri: URI? = null
        override val contentUri = URI("https://127.0.0.1/$id")
        override val mediaKind = MediaKind.PHOTOS
        override val mimeType: String? = "image/jpeg"
        override val dateTaken: Long? = taken
        override val dateModified: Long? = null
    })

    private val items = listOf(item("a", taken = 300, size = 10), item("b", taken = 100, size = 30), item("c", taken = 200, size = 20))

    private fun sorted(field: SortField, direction: SortDirection) =
        items.sortedWith(SortComparators.getComparator(SortOption(field, direction))).map { it.id }

    @Test
    fun dateSortsByWhenTakenAndSizeByFileSize() {
        assertEquals(listOf("a", "c", "b"), sorted(SortField.DATE, SortDirection.DESC))
        assertEquals(listOf("b", "c", "a"), sorted(SortField.DATE, SortDirection.ASC))
        assertEquals(listOf("a", "c", "b"), sorted(SortField.SIZE, SortDirection.ASC))
    }

    @Test
    fun equalKeysFallBackToTheIdReversedWithTheDirection() {
        val same = listOf(item("y", 5, 5), item("x", 5, 5))
        val asc = SortComparators.getComparator(SortOption(SortField.DATE, SortDirection.ASC))
        val desc = SortComparators.getComparator(SortOption(SortField.DATE, SortDirection.DESC))
        assertEquals(listOf("x", "y"), same.sortedWith(asc).map { it.id })
        assertEquals(listOf("y", "x"), same.sortedWith(desc).map { it.id })
    }
}
