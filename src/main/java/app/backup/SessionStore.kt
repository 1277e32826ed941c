/*
 * Declares looking up a resource analysis by destination id and saving one.
 */
package app.backup

import app.backup.model.ResourceAnalysis

interface SessionStore {
    fun findByDestination(destinationItemId: String): ResourceAnalysis?
    fun save(entity: ResourceAnalysis?)
}
