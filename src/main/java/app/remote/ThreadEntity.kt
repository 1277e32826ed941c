package app.remote

import app.backup.model3.ItemSource

/**
 * A [RemoteItem] that is also an [ItemSource].
 */
public interface ThreadEntity : RemoteItem, ItemSource {
    /** Returns [RemoteItem]s of this source. */
    public fun observeItems(refresh: Boolean): Sequence<List<RemoteItem>>
}
