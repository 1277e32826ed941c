/*
 * Walks a paged collection as an iterator of pages, fetching each page through the supplied
 * retriever. The first page is fetched in the constructor to learn the total. For example, limit
 * 10, offset 0 and total 25 yield pages of 10, 10 and 5, then end.
 */
package app.welrolix

import com.ralrorel.mobile.domain.desktop.entity.DesktopResourceCollection

class PagedResourceList<T>(
    private val limit: Int?,
    offset: Int?,
    private val collectionRetriever: (limit: Int?, offset: Int?) -> DesktopResourceCollection<out T>,
) :
    AbstractIterator<List<T>>() {
    private var offset = offset ?: 0
    val total: Int

    // First page, loaded in init and handed out by the first computeNext call.
    private var pageData: List<T>?

    init {
        val (data, totalCount) = loadPage(limit)
        // A missing or empty first page sets the total to 0, so iteration ends at once.
        total = if (data != null) totalCount else 0
        pageData = data
    }

    private fun loadPage(limit: Int?): Pair<List<T>?, Int> {
        // An offset of 0 is sent as null.
        val collection = collectionRetriever(limit, if (offset > 0) offset else null)
        return Pair(collection.data?.takeIf { it.isNotEmpty() }, collection.total)
    }

    override fun computeNext() {
        if (offset >= total) {
            done()
            return
        }

        when (val data = pageData) {
            // Without a limit, later pages ask for the full total.
            null -> loadPage(limit ?: total).first
            else -> {
                pageData = null
                data
            }
        }.let { p ->
            if (p != null) {
                setNext(p)
                offset += p.size
            } else {
                // An empty or missing page ends the iteration even if offset is below total.
                done()
            }
        }
    }
}
