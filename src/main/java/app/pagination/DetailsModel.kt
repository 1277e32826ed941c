package app.pagination

/**
 * The "next page" state of a list: a list shows a loading footer while hasMore() is true.
 */
interface DetailsModel {

    fun hasMore(): Boolean
}
