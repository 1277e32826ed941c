/*
 * Mutable set of map entries whose final contains and remove return the results of the subclass's
 * g and i.
 */
package ye

abstract class a_2<E : Map.Entry<K, V>, K, V> : AbstractMutableSet<E>() {

    abstract fun g(entry: Map.Entry<K, V>): Boolean

    final override fun contains(element: E): Boolean {
        return g(element)
    }

    abstract fun i(entry: Map.Entry<*, *>): Boolean

    final override fun remove(element: E): Boolean {
        return i(element)
    }
}
