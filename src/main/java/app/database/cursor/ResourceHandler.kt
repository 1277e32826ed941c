package app.database.cursor

import analysis.ResourceType
import android.content.Context

/**
 * Base class for handlers used for processing resources of different types from a database.
 *
 * @param <R> resource type
 * @param <T> id type of the given resource
 */
sealed class ResourceHandler<T : Any, R : Identifiable<out T>> {
    /**
     * Subclasses are limited to this module by the sealed hierarchy.
     */
    internal abstract fun createSaveAction(): ResourceType
    internal abstract fun existsOnDevice(context: Context, id: Any): Boolean
}
