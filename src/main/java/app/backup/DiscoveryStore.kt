/*
 * Declares lookup, saving and deletion of server records by id, plus reading their discovery
 * settings.
 */
package app.backup

import app.backup.model.ServerEntity

interface DiscoveryStore {
    fun get(id: String): ServerEntity?
    fun save(server: ServerEntity?)
    fun delete(server: ServerEntity?)
    fun getDiscoveryConfig(id: String): DiscoveryConfigData?
}
