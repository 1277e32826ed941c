/*
 * Declares storage operations for destination records: listing them all, saving, updating,
 * removing by string id and looking one up.
 */
package app.backup

import app.backup.model.DestinationEntity

interface DestinationRepository {

    fun getAllDestinations(): List<DestinationEntity>?
    fun save(destination: DestinationEntity)
    fun update(destination: DestinationEntity)
    fun deleteById(id: String)
    fun get(id: String): DestinationEntity?
}
