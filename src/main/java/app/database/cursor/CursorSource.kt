/*
 * Resource handler that supplies its Identifiable items through a closeable iterator opened with a
 * Context.
 */
package app.database.cursor

import android.content.Context
import com.ralrorel.mobile.providers.util.ResourceRetrievalException

abstract class CursorSource<T : Any, R> : ResourceHandler<T, R>() where R : Identifiable<T> {
    @Throws(ResourceRetrievalException::class)
    abstract fun openIterator(context: Context): CloseableIterator<R>
}
