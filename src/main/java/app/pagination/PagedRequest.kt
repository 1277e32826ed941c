/*
 * A paging cursor that holds the next query string. hasMore is true only while next is non-null
 * and consumed is false; for example, PagedRequest("?limit=20") reports true until
 * setConsumed(true) is called.
 */
package app.pagination

import com.google.gson.annotations.SerializedName as c_2

class PagedRequest(@field:c_2("next") val next: String?) : DetailsModel {

    private var consumed = false

    companion object Factory {

        fun withLimit(limit: Int): PagedRequest {

            // marked consumed, so hasMore() stays false until the flag is reset
            return PagedRequest("?limit=$limit").also {
                it.setConsumed(true)
            }
        }
    }

    fun setConsumed(value: Boolean) {
        consumed = value
    }

    override fun hasMore(): Boolean {
        return !consumed && next != null

    }
}
