/*
 * Page that keeps the given item list and next-page token as passed, with items restricted to
 * RemoteEntity subtypes.
 */
package app.sync

import com.ralrorel.mobile.domain.wrm.entity.RemoteEntity

class SimplePage<out T : RemoteEntity>(
    items: List<T>,
    override val nextPageToken: String?
) : Page<T> {

    override val items: List<T> = items

}
