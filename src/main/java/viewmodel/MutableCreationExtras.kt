@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package viewmodel

import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Unlike [CreationExtras], this class is mutable and
 * allows users to set new values into the extras.
 *
 * @param initialExtras A [CreationExtras] to copy into these extras.
 */
class MutableCreationExtras(
    initialExtras: CreationExtras = CreationExtras.Empty
) : CreationExtras() {

    init {
        // Copies the entries once; later changes to initialExtras do not show up here.
        map.putAll(initialExtras.map)
    }

    fun <T> putExtra(key: CreationExtras.Key<T>, t: T) {
        map[key] = t
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: CreationExtras.Key<T>): T? = map[key] as T?

}
