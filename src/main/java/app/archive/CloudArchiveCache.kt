package app.archive

import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.MissingPlatformUrlException
import com.ralrorel.mobile.domain.exception.StorageNotFoundException
import com.ralrorel.mobile.domain.wrm.entity.EncryptionEntity
import com.ralrorel.mobile.domain.wrm.entity.MobileArchiveEntity
import analysis.DestinationResourceStore
import app.api.EntityApi
import app.archive2.updateBackupInfo
import app.backup.dashboard.BackupDashboard
import app.backup.dashboard.BackupDashboard.ProcessType
import app.backup.model3.BackupPlan2
import app.backup.model3.Computer
import app.backup.model3.Identifiable
import app.backup.model3.ItemId
import app.backup.model3.MachineRepository
import app.backup.model3.RetrievalStrategy
import app.destination.cloud.CloudDestinationItem
import app.destination.cloud.executeChecked
import app.destination.cloud.executeForBody
import app.destination.cloud.onSuccessOrThrow
import app.destination.cloud.pageIterator
import javax.inject.Provider
import logging.Logger
import app.pagination.LinkItem
import app.remote.EntityKind
import app.remote.MobileArchiveItem
import app.remote.ResourceLookup
import storage.StorageArchiveResolver
import app.wrm.api.ResourceApi
import device.DeviceInfo
import java.net.URI

/**
 * Caches cloud archives by id for one destination; every cache read and write holds lock, but
 * network calls run outside it.
 */
class CloudArchiveCache(
    private val analyzerStorage: DestinationResourceStore,
    private val zalvaLixStorage: ZalvaLixStore,
    private val backupInfoStorage: BackupInfoRepository,
    private val linkResolver: StorageArchiveResolver,
    private val backupApi: ResourceApi,
    private val browsingApi: EntityApi,
    private val destinationItemId: String,
    private val destinationItem: Provider<CloudDestinationItem>,
    private val dashboard: BackupDashboard,
) : MachineRepository {
    private var initialized = false

    // Archive id -> archive; a null value means the archive was looked up and not found
    private val mobileArchives = linkedMapOf<String, MobileArchiveItem?>()

    private val cachedItems = linkedMapOf<String, BackupPlan2>()

    private val lock = Any()

    private fun loadArchives(refresh: Boolean): List<MobileArchiveItem> {
        synchronized(lock) {
            // Entries are served from the cache only when some non-null value exists; an empty
            // cache or one holding only not-found markers triggers a full reload.
            if (!initialized) {
                mobileArchives.clear()
            } else if (refresh) {
                mobileArchives.clear()
            } else {
                val l = mobileArchives.values.filterNotNull()
                if (l.isNotEmpty()) return l.toList()
            }
        }

        // The lock is released during paging, so concurrent callers may each load; the last one to
        // finish replaces the map.
        val uri = linkResolver.getArchivesUrl()

        val archives = pageIterator<MobileArchiveEntity>(uri) {
            browsingApi.getMobileArchives(it.toString(), true, "lastBackup.device").executeForBody()
        }.asSequence().toList().flatten()
            .map { MobileArchiveItem(it, uri, destinationItem.get(), backupApi, browsingApi) }

        val currentArchiveId = destinationItem.get().path
        // If the destination's own archive is listed on the server, its backup info is updated
        // from the listed item.
        val currentArchiveAlreadyOnServer = archives.find { currentArchiveId == it.id }
        if (currentArchiveAlreadyOnServer != null) {
            Logger.log("MIGRATION FIXME Updating backupInfo: ${destinationItem.get().id.substring(33)}->${currentArchiveId.substring(33)}")
            notifyArchiveError(destinationItem.get(), currentArchiveAlreadyOnServer, null)
        }

        synchronized(lock) {
            initialized = true
            // The whole map is replaced, so not-found markers stored by fetchArchive are dropped.
            mobileArchives.clear()
            archives.forEach { mobileArchives[it.id] = it }
        }
        return archives
    }

    private fun notifyArchiveError(destinationItem: CloudDestinationItem, mobileArchiveItem: MobileArchiveItem?, e: Exception?) {
        updateBackupInfo(destinationItem, mobileArchiveItem, e, RetrievalStrategy.CACHED_REFRESH_IF_NULL, true)
    }

    fun fetchArchive(id: String, refresh: Boolean): MobileArchiveItem? {
        synchronized(lock) {
            // containsKey tells a cached not-found (null value) apart from an id never looked up;
            // refresh bypasses both.
            if (!refresh && mobileArchives.containsKey(id)) {
                return mobileArchives[id]
            }
        }

        val currentArchiveId = destinationItem.get().path

        Logger.log("MIGRATION FIXME Getting mobile archive, ${destinationItem.get().id.substring(33)}->${currentArchiveId.substring(33)}")

        var e: Exception? = null
        val mobileArchiveItem =
            try {
                val uri = linkResolver.getArchivesUrl()
                val response = browsingApi.getMobileArchivesWithTimeout(uri.toString(), "1", id, "lastBackup.device").executeForBody()

                response.items.firstOrNull()?.let { MobileArchiveItem(it, uri, destinationItem.get(), backupApi, browsingApi) }
            } catch (ex: Exception) {
                e = ex
                null
            }
        // Only lookups without a request error are cached, including a not-found result; failed
        // requests leave the cache unchanged.
        if (e == null) {
            try {
                if (currentArchiveId == id) {
                    if (mobileArchiveItem != null) {
                        notifyArchiveError(destinationItem.get(), mobileArchiveItem, null)
                    } else {
                        // The destination's own archive is missing on the server, so backup info
                        // is rewritten according to the current process type.
                        val processType = dashboard.currentProcess.processType
                        val processState = dashboard.currentProcess.processState
                        Logger.e("Update BackupInfo for ${destinationItem.get()} because an archive is not exists. processType=$processType, processState=$processState")
                        backupInfoStorage.observe(BackupInfoUpdater(processType, currentArchiveId))
                    }
                }

                synchronized(lock) {
                    mobileArchives[id] = mobileArchiveItem
                }

                return mobileArchiveItem
            } catch (ex: Exception) {
                e = ex
            }
        }

        // This point is reached only with e set, either from the request or from the update above;
        // when the own archive was not obtained, the error is recorded before rethrowing.
        if (currentArchiveId == id && mobileArchiveItem == null) {
            notifyArchiveError(destinationItem.get(), null, e)
        }

        throw e!!
    }

    override fun refresh() {
        synchronized(lock) {
            mobileArchives.clear()
        }
    }

    override fun rename(archiveId: String) {
        synchronized(lock) {
            mobileArchives.remove(archiveId)
        }
    }

    override fun listComputers(refresh: Boolean): List<Computer> {
        return loadArchives(refresh)
    }

    override fun unregister(archiveId: String) {
        val uri = linkResolver.getArchivesUrl()
        // The trailing slash keeps the id as a directory segment for URI.resolve; the local cache,
        // password and destination state are cleared only after this call returns.
        browsingApi.deleteBackup(uri.resolve(archiveId + '/').toString()).onSuccessOrThrow(AppResetAction)
        rename(archiveId)

        zalvaLixStorage.removeZalvaLix(archiveId)

        val currentArchiveId = destinationItem.get().path
        if (archiveId == currentArchiveId) {
            Logger.log("MIGRATION FIXME Deleting mobile archive, ${destinationItem.get().id.substring(33)}->${currentArchiveId.substring(33)}")
            analyzerStorage.clearDestination(destinationItemId)
            backupInfoStorage.remove()
        } else {
            Logger.log("MIGRATION FIXME Deleting mobile archive mismatch!!!")
        }
    }

    fun createArchive(androidDevice: DeviceInfo, password: CharArray?): MobileArchiveItem {
        val currentArchiveId = destinationItem.get().path
        Logger.log("MIGRATION FIXME Creating mobile archive, ${destinationItem.get().id.substring(33)}->${currentArchiveId.substring(33)}")
        // The password is copied into an immutable String here; the caller's array is left as it
        // was.
        val encryption = if (password == null) null else EncryptionEntity(true, String(password))
        val owner = LinkItem(androidDevice.name, currentArchiveId, "", null)
        val archive = MobileArchiveEntity(owner, encryption, null, currentArchiveId)
        val uri = linkResolver.getArchivesUrl()

        val mobileArchiveEntity = backupApi.createArchive(uri.toString(), archive).executeForBody()

        return MobileArchiveItem(mobileArchiveEntity, uri, destinationItem.get(), backupApi, browsingApi)
    }

    override fun toString(): String {
        return "CloudArchiveCache destinationItem:${destinationItem.get()}"
    }

    override fun getComputer(id: String, refresh: Boolean): Computer? {
        return fetchArchive(id, refresh)
    }

    override fun getItem(id: ItemId, refresh: Boolean): Identifiable? {
        return ResourceLookup.findResource(id, EntityKind.ARCHIVE, refresh, Unit) { loadArchives(refresh) }
    }

    // Calls the WRM "session" endpoint
    @Throws(MissingPlatformUrlException::class, StorageNotFoundException::class)
    fun openSession() {
        // URI.resolve replaces the last path segment unless the base ends with '/': base path
        // "/a/wrm/" gives "/a/wrm/session", "/a/wrm" gives "/a/session".
        val uri = linkResolver.getWrmUrl()
        val response = browsingApi.deleteDevice(uri.resolve("session").toString())
        response.executeChecked()
    }

    class BackupInfoUpdater(private val processType: ProcessType, private val currentArchiveId: String) : (BackupInfo) -> Unit {
        override fun invoke(info: BackupInfo) {
            // Idle, restore, error and undefined states clear the archive id; backup-related and
            // migration processes keep the current one.
            info.archiveId = when (processType) {
                ProcessType.UNDEFINED, ProcessType.RESTORE, ProcessType.ERROR, ProcessType.IDLE -> {
                    ""
                }
                ProcessType.HASHES, ProcessType.ANALYZE, ProcessType.BACKUP -> {
                    currentArchiveId
                }
                ProcessType.MIGRATION -> {
                    currentArchiveId
                }
            }
            // The backup id is reset to -1 in every case.
            info.backupId = -1L
            info.updateTime = System.currentTimeMillis()
        }
    }

    companion object {
        private object AppResetAction : () -> Unit {
            override fun invoke() {
                clearAppData()
            }

            private fun clearAppData() {
                App.getInstance().clearData()
            }
        }
    }
}
