/*
 * Declares lookup through the index operator, saving and deletion of map records by string id.
 */
package app.backup

import app.backup.model.MapsEntity

interface ProcessStore {
    operator fun get(id: String): MapsEntity?
    fun delete(backupProcess: MapsEntity?)
    fun save(entity: MapsEntity?)
}
