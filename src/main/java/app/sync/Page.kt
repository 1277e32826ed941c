/*
 * One page of items plus a nullable token for fetching the next page.
 */
package app.sync

interface Page<out T> {

    val nextPageToken: String?

    val items: List<T>

}
