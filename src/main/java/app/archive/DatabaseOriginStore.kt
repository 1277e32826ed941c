/*
 * Keeps per-id origin data in a ServerEntity row of the cache table. Platform, from and origin
 * live in the title, parentId and checksum columns and are also cached in memory. Setters write
 * the cache first and then the row, and getters try the cache before filling it from the row. The
 * version pair, the enabled flag and the discovery config skip the cache and read the row on each
 * call.
 */
package app.archive

import com.ralrorel.mobile.domain.storage.Database
import app.di.DiscoveryConfig
import app.backup.model.ServerEntity
import java.util.Collections

/**
 * Database implementation for [ResourceOriginStore] interface
 */
class DatabaseOriginStore(
    private val id: String,
    private val database: Database
) : ResourceOriginStore {

    /**
     * Each map is keyed only by this store's id, so it holds at most one entry per instance.
     */
    private var cachedFrom = Collections.synchronizedMap(HashMap<String, String>())
    private var cachedOrigin = Collections.synchronizedMap(HashMap<String, String>())
    private var cachedPlatform = Collections.synchronizedMap(HashMap<String, String>())

    /**
     * Loads the row or builds a new one, applies block, and saves the row in both cases.
     */
    private fun updateEntity(block: (ServerEntity) -> Unit): ServerEntity {
        var entity = database.cacheDao.get(id)
        val create: Boolean
        if (entity == null) {
            entity = ServerEntity(id)
            create = true
        } else {
            create = false
        }
        block(entity)
        if (create) {
            database.cacheDao.save(entity)
        } else {
            database.cacheDao.save(entity)
        }
        return entity
    }

    override fun getPlatform(): String? {
        // A null column is not cached, so the row is read again on each call until a value is
        // stored.
        return cachedPlatform[id] ?: database.cacheDao.get(id)?.title?.also {
            cachedPlatform[id] = it
        }
    }

    override fun setPlatform(url: String) {
        cachedPlatform[id] = url
        updateEntity { entity -> entity.title = url }
    }

    override fun getFrom(): String? {
        return cachedFrom[id] ?: database.cacheDao.get(id)?.parentId?.also {
            cachedFrom[id] = it
        }
    }

    override fun setOrigin(origin: String) {
        cachedOrigin[id] = origin
        updateEntity { entity -> entity.checksum = origin }
    }

    override fun getVersionPair(): Pair<String, Int>? {
        val entity: ServerEntity? = database.cacheDao.get(id)
        val mimeType = entity?.mimeType
        val size = entity?.byteSize

        // Both columns must be set, so a mimeType with a null byteSize yields null.
        return if (mimeType != null && size != null) Pair(mimeType, size) else null
    }

    override fun setFrom(from: String) {
        cachedFrom[id] = from
        updateEntity { entity -> entity.parentId = from }
    }

    override fun getOrigin(): String? {
        return cachedOrigin[id] ?: database.cacheDao.get(id)?.checksum?.also {
            cachedOrigin[id] = it
        }
    }

    override fun isEnabled(): Boolean {
        val entity = database.cacheDao.get(id)
        // A missing row or a null active counts as enabled.
        return entity?.active ?: true
    }

    override fun getDeviceInfo(): DiscoveryConfig? {
        val info = database.cacheDao.getDiscoveryConfig(id) ?: return null

        val bonjour = info.origin
        val fullName = info.bonjourServiceName
        val fingerPrint = info.fingerprint
        val urls = info.ips

        // Needs a service name or at least one ip. Null ips become an empty list.
        if (fullName != null || urls?.isNotEmpty() == true) {
            return DiscoveryConfig(origin = bonjour, bonjourServiceName = fullName, fingerprint = fingerPrint, ips = urls ?: emptyList())
        }
        return null
    }

    override fun setVersionPair(versionPair: Pair<String, Int>?) {
        updateEntity { cacheEntity ->
            cacheEntity.mimeType = versionPair?.first
            cacheEntity.byteSize = versionPair?.second
        }
    }
}
