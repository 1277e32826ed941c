package app.remote

import kotlin.reflect.KClass

class ResourceCache<RetrievalParamsT> {
    /**
     * Keyed by resource class, then by the retrieval parameters used.
     */
    private val cache = HashMap<KClass<*>, MutableMap<RetrievalParamsT, MutableList<*>>>()

    /** The list cached for [type] and [params], or null if none is. */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T : Any> get(type: KClass<T>, params: RetrievalParamsT): List<T>? =
        cache[type]?.get(params) as List<T>?

    @Synchronized
    fun <T : Any> put(type: KClass<T>, params: RetrievalParamsT, list: List<T>) {
        cache.getOrPut(type) { HashMap() }[params] = list.toMutableList()
    }

    /** The cached list, loaded with [load] and kept when none is cached or [refresh] is set. */
    @Synchronized
    fun <T : Any> get(type: KClass<T>, params: RetrievalParamsT, refresh: Boolean, load: () -> List<T>): List<T> {
        val cached = get(type, params)
        if (cached != null && !refresh) return cached
        return load().also { put(type, params, it) }
    }

    inline fun <reified T : Any> getOrLoad(params: RetrievalParamsT, refresh: Boolean, noinline load: () -> List<T>): List<T> =
        get(T::class, params, refresh, load)
}

fun <T : Any> ResourceCache<Unit>.get(type: KClass<T>): List<T>? = get(type, Unit)

fun <T : Any> ResourceCache<Unit>.put(type: KClass<T>, list: List<T>) = put(type, Unit, list)
