/*
 * Creates, lists, updates and deletes destination items, turning Database entities into
 * Destination objects through a DestinationFactory and back through toDestination. Creation writes
 * the item with its discovery settings, IP list and backup job in one transaction. Listing
 * rebuilds each destination with its stored certificate-check flag.
 */
package app.archive

import app.backup.model.BackupEntity
import app.backup.model.DestinationIpEntity
import app.di.Destination
import app.di.DestinationFactory
import app.di.DestinationType
import app.di.DiscoveryConfig
import backup.toDestination
import backup.toDiscoveryEntity
import com.ralrorel.mobile.domain.storage.Database
import java.util.concurrent.Callable

class DestinationItemRepository constructor(
    private val destinationItemFactory: DestinationFactory,
    private val database: Database
) {
    val scheduler: io.reactivex.Scheduler = database.dbScheduler

    private fun shouldCheckCertificates(id: String): Boolean {
        // Uses the active flag of the cacheDao entry; when there is no entry, certificates are
        // checked.
        return this.database.cacheDao.get(id)?.active ?: true
    }

    fun deleteItem(id: String) {
        this.database.resourceDao.deleteById(id)
    }

    fun listItems(): List<Destination> {
        return this.database.resourceDao.getAllDestinations().orEmpty()
            .map { entity ->
                destinationItemFactory.createDestination(
                    entity.id,
                    entity.archiveId,
                    entity.type,
                    entity.origin,
                    entity.meta?.values,
                    shouldCheckCertificates(entity.id)
                )
            }
    }

    fun createItem(
        id: String,
        archiveId: String,
        type: DestinationType,
        origin: String,
        metaData: Map<String, String>?,
        discoveryConfig: DiscoveryConfig?,
        checkCertificates: Boolean
    ): Destination {
        return database.runInTransaction(Callable {
            destinationItemFactory.createDestination(id, archiveId, type, origin, metaData, checkCertificates).also {
                this.database.resourceDao.save(toDestination(it))
                // An existing discovery row is kept, so a repeated create does not overwrite its
                // settings.
                if (this.database.cacheDao.get(it.id) == null) {
                    this.database.cacheDao.save(toDiscoveryEntity(it, discoveryConfig, checkCertificates))
                }
                with(this.database.settingsDao) {
                    // Old IPs are removed first, so the saved list replaces them; a null config or
                    // IP list leaves none.
                    deleteJobsFor(id)
                    discoveryConfig?.ips?.let { list ->
                        saveJobs(list.map { ip ->
                            DestinationIpEntity(id, ip)
                        })
                    }
                }
                // Adds a backup job only if none exists for this id.
                if (this.database.taskDao[it.id] == null) {
                    this.database.taskDao.saveJob(BackupEntity(it.id))
                }
            }
        })
    }

    fun updateItem(item: Destination) {
        // Only the destination row is updated; discovery settings, IPs and the job are untouched.
        this.database.resourceDao.update(toDestination(item))
    }
}
