package app.restore2

import restore.RestoreReport
import restore.RestoreService
import android.content.Context
import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.domain.exception.NotFoundException
import desktop.archive.ResourceId2
import app.archive.CloudArchiveCache
import app.archive.WelroLixRepository
import app.model.ResourceKind
import app.archive2.DestinationSettingsState
import app.remote.BackupResource
import app.remote.ContactItem
import app.remote.EntityKind
import app.remote.ResourcePath
import app.backup.dashboard.BackupDashboard
import app.backup.dashboard.BackupProgress
import app.backup.model3.ItemId

/**
 * Runs each restore as two passes over the same items, a totals pass and then a restore pass, both
 * sharing one dashboard progress.
 */
class RestoreManager(
        private val archiveCache: CloudArchiveCache,
        private val desktopArchiveCache: WelroLixRepository,
        private val context: Context,
        private val dashboard: BackupDashboard,
        private val settingsInteractor: DestinationSettingsState
) : RestoreService {
    /**
    Restores the given resource kinds of a backup: totals are calculated first, then the items are restored
     */
    override fun restore(backupId: ItemId, resourceKinds: Set<ResourceKind>, skipDuplicates: Boolean, skipDeleted: Boolean): RestoreReport {

        return runRestore  { progress ->
            val backupItem = archiveCache.getItem(backupId, false)
            // A missing item, or one that is not a BackupResource, aborts with NotFoundException
            // before any pass runs.
            @Suppress("ThrowsCount")
            val backup = when (backupItem) {
                is BackupResource -> backupItem
                else -> throw NotFoundException("Backup $backupId not found")
            }

            val calculateTotalsOp = RestoreOperation(
                archiveCache, desktopArchiveCache, context,
                operationType = RestoreStage.TOTALS_CALCULATION,
                skipDuplicates = skipDuplicates,
                dashboard = dashboard,
                progress = progress,
                settingsInteractor = settingsInteractor
            )
            // The totals report is discarded; only the restore pass summary is returned.
            buildRestoreResult(resourceKinds, backup, skipDeleted, calculateTotalsOp)

            val restoreOp = RestoreOperation(
                archiveCache, desktopArchiveCache, context,
                operationType = RestoreStage.RESTORE,
                skipDuplicates = skipDuplicates,
                dashboard = dashboard,
                progress = progress,
                settingsInteractor = settingsInteractor
            )

            buildRestoreResult(resourceKinds, backup, skipDeleted, restoreOp)
        }
    }

    /**
     * The dashboard begins before the block and ends only on success. Any Exception marks it
     * failed and is rethrown, with InterruptedException turned into CancelException. Errors bypass
     * dashboard.fail.
     */
    private fun runRestore(block: (progress: BackupProgress) -> RestoreReport): RestoreReport {
        val progress = dashboard.newProgress(type = BackupProgress.OperationType.RESTORE)
        dashboard.onCancel()
        return try {
            block(progress).also { dashboard.onDone() }
        } catch (e: Exception) {
            val throwable = if(e is InterruptedException) CancelException("Restore operation cancelled by interruption", e) else e
            dashboard.onFatal(throwable)
            throw throwable
        }
    }

    /**
     * Each kind's sequence is wrapped with constrainOnce, so a second iteration throws, which is
     * why the sequences are fetched again for each pass. Deleted items are included unless
     * skipDeleted is set.
     */
    private fun buildRestoreResult(
            resourceKinds: Set<ResourceKind>,
            backup: BackupResource,
            skipDeleted: Boolean,
            d: RestoreOperation): RestoreReport {

        if (resourceKinds.contains(ResourceKind.Contacts)) {
            d.restoreInBatches(backup.getContactGroups(false, !skipDeleted).flatten().constrainOnce())
            d.restoreInBatches(backup.getContacts(false, !skipDeleted).flatten().constrainOnce())
        }

        if (resourceKinds.contains(ResourceKind.Messages)) {
            d.restoreInBatches(backup.getMessageThreads(false, !skipDeleted).flatten().constrainOnce())
        }

        if (resourceKinds.contains(ResourceKind.Calendars)) {
            d.restoreInBatches(backup.getDisks(false, !skipDeleted).flatten().constrainOnce())
        }

        if (resourceKinds.contains(ResourceKind.Photos)) {
            d.restoreInBatches(backup.getPhotosAsync(false, !skipDeleted).flatten().constrainOnce())
        }

        if (resourceKinds.contains(ResourceKind.Videos)) {
            d.restoreInBatches(backup.getVideosAsync(false, !skipDeleted).flatten().constrainOnce())
        }

        return d.summary
    }

    override fun restore(ids: Set<ItemId>, skipDuplicates: Boolean, skipDeleted: Boolean): RestoreReport {
        return runRestore { progress ->
            // fast check
            if (ids.firstOrNull() is ResourceId2) {
                val calculateTotalsOp = RestoreOperation(
                    archiveCache, desktopArchiveCache, context,
                    operationType = RestoreStage.TOTALS_CALCULATION,
                    skipDuplicates = skipDuplicates,
                    dashboard = dashboard,
                    progress = progress,
                    settingsInteractor = settingsInteractor
                )
                calculateTotalsOp.restore(ids)

                val restoreOp = RestoreOperation(
                    archiveCache, desktopArchiveCache, context,
                    operationType = RestoreStage.RESTORE,
                    skipDuplicates = skipDuplicates,
                    dashboard = dashboard,
                    progress = progress,
                    settingsInteractor = settingsInteractor
                )

                restoreOp.restore(ids)
                return@runRestore restoreOp.summary
            }

            // Any id that is not a ResourcePath throws before either pass starts.
            val paths = ids.map { if (it is ResourcePath) it else throw IllegalArgumentException("${RestoreManager::class.java.name} can't restore non-wrm ids ($it)") }
            //Let's filter
            //1. convert to map
            val filteredMap: HashMap<EntityKind, MutableSet<ResourcePath>> = HashMap()

            //2. filter toplevel
            filteredMap.putAll(paths.filter {
                // Keeps an id only if its type is restorable and no selected ancestor covers it.
                // For example, a selected thread drops its selected messages. The upward walk
                // stops at the first ancestor whose type is not restorable.
                val res = it.lastEntityType

                var isTopLevel = true
                var parent = it.parent

                if (res !in restorableTypeSet) {
                    isTopLevel = false
                } else {
                    while (parent != null && parent.lastEntityType in restorableTypeSet) {
                        if (paths.contains(parent)) {
                            // a selected ancestor already covers this item
                            isTopLevel = false
                            break
                        }
                        parent = parent.parent
                    }
                }

                isTopLevel
            }.
                    groupBy { it.lastEntityType!! }.mapValues { it.value.toMutableSet() }
                    )

            //3. extract contacts from groups
            val contactGroupsParamsSet = filteredMap[EntityKind.CONTACT_GROUP]
            if (contactGroupsParamsSet?.isNotEmpty() == true) {
                // Contacts are read from the parent of the first selected group only. Every
                // contact that belongs to any selected group is then added.
                val contactGroupParam = contactGroupsParamsSet.first()!!
                val contactGroupItem = archiveCache.getItem(contactGroupParam.parent!!, false)

                val contacts = (contactGroupItem as BackupResource).getContacts(false)
                val affectedContacts = contacts.flatMap { it.asSequence() }.filter { it.groupItems.any { contactGroupsParamsSet.contains(it) } }.map { it.itemId }.toSet()
                filteredMap.getOrPut(EntityKind.CONTACT) { hashSetOf() }.addAll(affectedContacts)
            }

            //4. for present contacts get all related groups and restore them
            filteredMap[EntityKind.CONTACT].orEmpty().flatMap { path -> (archiveCache.getItem(path, false) as ContactItem).groupItems }.toSet().also {
                if (!it.isNullOrEmpty()) {
                    filteredMap.getOrPut(EntityKind.CONTACT_GROUP) { hashSetOf() }.addAll(it)
                }
            }

            var calculateTotalsOp = RestoreOperation(
                archiveCache = archiveCache,
                desktopArchiveCache = desktopArchiveCache,
                context = context,
                operationType = RestoreStage.TOTALS_CALCULATION,
                skipDuplicates = skipDuplicates,
                dashboard = dashboard,
                progress = progress,
                settingsInteractor = settingsInteractor
            )
            // The totals pass runs over the same map before the restore pass.
            calculateTotalsOp.restoreRecursively(filteredMap)

            var restoreOp = RestoreOperation(
                archiveCache = archiveCache,
                desktopArchiveCache = desktopArchiveCache,
                context = context,
                operationType = RestoreStage.RESTORE,
                skipDuplicates = skipDuplicates,
                dashboard = dashboard,
                progress = progress,
                settingsInteractor = settingsInteractor
            )
            restoreOp.restoreRecursively(filteredMap)
            restoreOp.summary
        }
    }
}
