/*
 * Adds loading to the sealed handler: subclasses return resources, either all or by id, as
 * closeable iterators that collectToList can drain and close.
 */
package app.database.cursor

import android.content.Context
import com.ralrorel.mobile.providers.util.ResourceRetrievalException

abstract class ResourceLoader<T : Any, R : Identifiable<out T>> : ResourceHandler<T, R>() {
    abstract val batchSize: Int

    @Throws(ResourceRetrievalException::class)
    abstract fun loadAll(context: Context): CloseableIterator<R>

    @Throws(ResourceRetrievalException::class)
    abstract fun loadByIds(context: Context, ids: Set<T>?): CloseableIterator<R>
}
