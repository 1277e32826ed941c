/*
 * Declares get and set pairs for platform, from, origin and a version pair, plus enabled and
 * discovery config lookups. DatabaseOriginStore implements it.
 */
package app.archive

import app.di.DiscoveryConfig

/**
 * A store for origin of resources
 */
interface ResourceOriginStore {

    fun getPlatform(): String?

    fun setPlatform(url: String)

    fun getFrom(): String?

    fun setOrigin(origin: String)

    fun getVersionPair(): Pair<String, Int>?

    fun setFrom(from: String)

    fun getOrigin(): String?

    fun isEnabled(): Boolean

    fun getDeviceInfo(): DiscoveryConfig?

    fun setVersionPair(versionPair: Pair<String, Int>?)
}
