/*
 * Models a device archive on the server and builds BackupResource objects that share its backup
 * API, browsing API and a lazily opened password gate. It is built from either a bare remote
 * entity or a full archive payload; only the payload fills device name, encryption, status, OS and
 * size. The last backup is seeded from the payload, then fetched from the backups link as the
 * retrieval strategy demands. The full list is paged, sorted and cached until refresh, and getItem
 * finds backups by id in that list.
 */
package app.remote

import app.api.EntityApi
import app.backup.model3.Computer
import app.backup.model3.Identifiable
import app.backup.model3.ItemId
import app.backup.model3.RetrievalStrategy
import app.destination.cloud.CloudDestinationItem
import app.destination.cloud.collectPages
import app.destination.cloud.executeForBody
import app.login2.PasswordGate
import app.sync2.SyncMode
import app.wrm.api.ResourceApi
import com.ralrorel.mobile.domain.exception.MissingEntityFieldException
import com.ralrorel.mobile.domain.wrm.entity.BackupEntity
import com.ralrorel.mobile.domain.wrm.entity.BareResourceEntity
import com.ralrorel.mobile.domain.wrm.entity.CreateBackupRequestEntity
import com.ralrorel.mobile.domain.wrm.entity.MobileArchiveEntity
import com.ralrorel.mobile.domain.wrm.entity.RemoteEntity
import java.net.URI

/**
 * Represents a device (synchronization archive) on the backup server.
 *
 * Gives access to the backups of the synchronized device.
 */
class MobileArchiveItem private constructor(
    remoteResource: RemoteEntity,
    private val parentUrl: URI,
    private val archiveEntity: MobileArchiveEntity?,
    private val destinationItem: CloudDestinationItem,
    private val backupApi: ResourceApi,
    private val browsingApi: EntityApi
) :
    BaseResource(
        remoteResource,
        parentUrl,
        ResourceLookup.emptyPath,
        EntityKind.ARCHIVE
    ),
    Computer {

    /**
     * Opened through the destination on first access, which happens when the first BackupResource
     * is built.
     */
    private val passwordResolver: PasswordGate by lazy { destinationItem.openArchive(this) }
    private val backupsUrl: URI get() = requireLink("backups")
    val sessionUrl: URI get() = requireLink("session")

    /**
     * Empty string, not null, when built without an archive payload.
     */
    override val deviceName: String = archiveEntity?.deviceInfo?.displayName ?: ""
    override val isEncrypted: Boolean? = archiveEntity?.encryption?.encrypted
    override val status: String? = archiveEntity?.lastBackup?.commitTime
    override val osName: String? = archiveEntity?.lastBackup?.device?.model

    override val size: Long? = archiveEntity?.size
    private val backupsCache = ResourceCache<Unit>()

    // the last backup is first taken from the archive entity, later fetched from the server
    private var stale = true

    fun createBackup(incremental: Boolean): BackupResource {
        // The mode is sent as the enum name, FULL or INCREMENTAL.
        var backup = CreateBackupRequestEntity(
            1,
            if (incremental) SyncMode.INCREMENTAL.name else SyncMode.FULL.name
        )
        // The new backup is parented to the backups link, while the payload's last backup is
        // parented to the archive URL.
        val entity = backupApi.createBackup(backupsUrl.toString(), backup).executeForBody()
        return BackupResource(
            entity,
            backupsUrl,
            itemId,
            backupApi,
            browsingApi,
            passwordResolver
        )
    }

    var currentBackup: BackupResource? = null
        private set

    @Synchronized
    override fun getLastBackup(getType: RetrievalStrategy): BackupResource? {
        // Runs only on the first call: seeds from the payload's last backup, which is null without
        // a payload.
        if (stale) {
            currentBackup = archiveEntity?.lastBackup?.let { entity ->
                BackupResource(
                    entity,
                    parentUrl,
                    itemId,
                    backupApi,
                    browsingApi,
                    passwordResolver
                )
            }
            stale = false
        }
        // Never touches the network and may return null.
        if (getType == RetrievalStrategy.ONLY_CACHED_WITH_NULL) {
            return currentBackup
        }
        // Fetches only when nothing is cached; any other strategy always fetches.
        if (getType == RetrievalStrategy.CACHED_REFRESH_IF_NULL) {
            currentBackup?.let { return currentBackup }
        }

        // A missing id field means the archive has no backups yet and yields null; any other
        // missing field is rethrown.
        val backupEntity = try {
            browsingApi.getBackup(backupsUrl.toString()).executeForBody()
        } catch (e: MissingEntityFieldException) {
            if (e.field == BackupEntity::id.name) {
                // there is no backups yet. We're fine
                null
            } else {
                throw e
            }
        }
        // Replaces the held last backup, with null when the server has none.
        currentBackup = backupEntity?.let { entity ->
            BackupResource(
                entity,
                backupsUrl,
                itemId,
                backupApi,
                browsingApi,
                passwordResolver
            )
        }
        return currentBackup
    }

    /**
     * Synchronized on this archive, so it also excludes concurrent getLastBackup calls.
     */
    @Synchronized
    override fun listBackups(refresh: Boolean): List<BackupResource> {
        var result = backupsCache.get(BackupResource::class)
        if (result == null || refresh) {
            // Walks every page from the backups link and wraps each entity before sorting and
            // caching.
            result = collectPages(backupsUrl) { url ->
                browsingApi.getBackups(url.toString()).executeForBody()
            }.map {
                BackupResource(
                    it,
                    backupsUrl,
                    itemId,
                    backupApi,
                    browsingApi,
                    passwordResolver
                )
            }
                .sortedWith(BackupDateComparator())
            backupsCache.put(BackupResource::class, result)
        }
        return result
    }

    override fun getItem(id: ItemId, refresh: Boolean): Identifiable? {
        // backup
        return ResourceLookup.findResource(id, EntityKind.BACKUP, refresh, Unit)
        {
            // The refresh flag reaches both the lookup and listBackups, so a refresh reloads the
            // list before searching.
            listBackups(refresh)
        }
    }

    /**
     * Can be created from remote entity Archive
     */
    constructor(
        remoteResource: RemoteEntity,
        parentUrl: URI,
        destinationItem: CloudDestinationItem,
        backupApi: ResourceApi,
        browsingApi: EntityApi
    ) : this(
        remoteResource,
        parentUrl,
        null,
        destinationItem,
        backupApi,
        browsingApi
    )

    /**
     * Can be created from payload Archive
     */
    constructor(
        remoteResource: MobileArchiveEntity,
        parentUrl: URI,
        destinationItem: CloudDestinationItem,
        backupApi: ResourceApi,
        browsingApi: EntityApi
    ) : this(
        BareResourceEntity(remoteResource),
        parentUrl,
        remoteResource,
        destinationItem,
        backupApi,
        browsingApi
    )

    /**
     * Sorts by hostName descending because o2 is compared to o1: "b" comes before "a", and a null
     * hostName goes last.
     */
    private class BackupDateComparator : Comparator<BackupResource> {
        override fun compare(o1: BackupResource, o2: BackupResource): Int {
            return compareValues(o2.hostName, o1.hostName)
        }
    }
}
