package app.remote

import kotlin.reflect.KClass

class ResourceCache<RetrievalParamsT> {
    /**
     * Keyed by resource class, then by the retrieval parameters used.
     */
    private val cache = HashMap<KClass<*>, MutableMap<RetrievalParamsT, MutableList<*>>>()
}
