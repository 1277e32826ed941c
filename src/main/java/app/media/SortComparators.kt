/*
 * Supplies the size bucket limits and one comparator per sort option. Each comparator orders by
 * date, name or sortKey and breaks ties on id, so the order is total. Comparators are held through
 * weak references and rebuilt on demand once collected.
 */
package app.media

import java.lang.ref.WeakReference
import app.media.common.SortDirection
import app.media.common.SortField
import app.media.common.SortOption

object SortComparators {

    /**
     * Must stay ascending, because the presenter takes the first limit not below an item's sortKey
     * as its bucket.
     */
    private val SIZE_THRESHOLDS = listOf(
        100_000L, 500_000L, 1_000_000L, 10_000_000L, 50_000_000L, 500_000_000L
    )

    fun getSizeThresholds(): List<Long> = SIZE_THRESHOLDS

    // Comparators are cached weakly per sort option
    private val comparatorCache =
        HashMap<SortOption, WeakReference<Comparator<MediaListItem>>>()

    /**
     * Looks the comparator up on every call, so sorting a list goes through the cache once per
     * comparison.
     */
    fun compare2(what: MediaListItem, with: MediaListItem, sort: SortOption): Int =
        getComparator(sort).compare(what, with)

    fun getComparator(sort: SortOption): Comparator<MediaListItem> {
        val cached = comparatorCache[sort]?.get()
        if (cached != null) return cached

        val comparator: Comparator<MediaListItem> = when (sort.field) {
            SortField.DATE -> DateComparator(sort.direction)
            SortField.NAME -> NameComparator(sort.direction)
            SortField.SIZE -> SizeComparator(sort.direction)
        }

        // Only a weak reference is kept, so a comparator no longer referenced elsewhere may be
        // collected and recreated by a later call.
        comparatorCache[sort] = WeakReference(comparator)
        return comparator
    }

    class DateComparator(
        private val sortOrder: SortDirection
    ) : Comparator<MediaListItem> {
        override fun compare(o1: MediaListItem, o2: MediaListItem): Int {
            val result: Int = o1.date.compareTo(o2.date)
                .takeIf { it != 0 }
                ?: o1.id.compareTo(o2.id)
            // Descending negates the whole result, tie-break included: equal dates with ids 3 and
            // 5 put 3 first ascending and 5 first descending.
            return if (sortOrder == SortDirection.ASC) result else -result
        }
    }

    class NameComparator(
        private val sortOrder: SortDirection
    ) : Comparator<MediaListItem> {
        override fun compare(o1: MediaListItem, o2: MediaListItem): Int {
            val result = o1.name.compareTo(o2.name).let { nameCompare ->
                if (nameCompare != 0) nameCompare else o1.id.compareTo(o2.id)
            }
            return if (sortOrder == SortDirection.ASC) result else -result
        }
    }

    class SizeComparator(
        private val sortOrder: SortDirection
    ) : Comparator<MediaListItem> {
        override fun compare(o1: MediaListItem, o2: MediaListItem): Int {
            // sortKey is the value the presenter also uses for size buckets.
            val result = o1.sortKey.compareTo(o2.sortKey).let { sizeCompare ->
                if (sizeCompare != 0) sizeCompare else o1.id.compareTo(o2.id)
            }
            return if (sortOrder == SortDirection.ASC) result else -result
        }
    }
}
