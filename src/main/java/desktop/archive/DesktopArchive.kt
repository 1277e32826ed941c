/*
 * Wraps an archive entity as a backup plan. It copies the entity's fields once at construction and
 * exposes them through the plan interface. Recovery points and item lookups go through the shared
 * repository, keyed by this archive's id and machine id.
 */
package desktop.archive

import app.archive.WelroLixRepository
import app.backup.model3.BackupPlan2
import app.backup.model3.Identifiable
import app.backup.model3.ItemId
import app.backup.model3.RetrievalStrategy
import com.ralrorel.mobile.domain.desktop.entity.DesktopArchiveEntity

internal class DesktopArchive(entity: DesktopArchiveEntity, private val archiveCache: WelroLixRepository) : BackupPlan2 {
    override val id: String = entity.id
    private val name = entity.name
    private val lastBackup = entity.lastBackup
    private val protectedByPassword = entity.protectedByPassword
    /**
     * The entity type string must match one of these values exactly. For example "ARCHIVING"
     * becomes ARCHIVE, and any unlisted or differently cased value falls back to
     * FILES_AND_FOLDERS.
     */
    private val type = when (entity.type) {
        "EXCHANGE" -> BackupPlan2.BackupType.EXCHANGE
        "DISK_BACKUP" -> BackupPlan2.BackupType.DISK_BACKUP
        "APPLICATION" -> BackupPlan2.BackupType.APPLICATION
        "SYS_STATE" -> BackupPlan2.BackupType.SYS_STATE
        "SQL" -> BackupPlan2.BackupType.SQL
        "FILE" -> BackupPlan2.BackupType.FILE
        "SYNC" -> BackupPlan2.BackupType.SYNC
        "IMAGE" -> BackupPlan2.BackupType.IMAGE
        "ARCHIVING" -> BackupPlan2.BackupType.ARCHIVE
        "BACKUP" -> BackupPlan2.BackupType.BACKUP
        "ENTIRE_PC" -> BackupPlan2.BackupType.ENTIRE_PC
        else -> BackupPlan2.BackupType.FILES_AND_FOLDERS
    }

    val machineId = entity.machineId
    /**
     * The key reuses the archive id, so two wrappers of the same entity produce equal data-class
     * keys.
     */
    private val archiveKey = ArchiveId(id)

    override val size: Long = entity.size

    override val planType: BackupPlan2.BackupType get() = type

    override val isEncrypted: Boolean get() = protectedByPassword

    override val deviceName: String get() = name

    override val status: String? get() = lastBackup

    override val itemId: ArchiveId get() = archiveKey

    /**
     * The lock is held on this instance, so concurrent calls on the same archive are serialized.
     */
    @Synchronized
    override fun getRecoveryPoint(retrievalStrategy: RetrievalStrategy): DesktopBackup? {
        // Only the first element of the first batch is used. The result is null when the sequence
        // yields nothing or its first list is empty.
        return archiveCache.getBackups(id, machineId, retrievalStrategy).firstOrNull()?.firstOrNull()
    }

    override fun getItem(id: ItemId, refresh: Boolean): Identifiable? {
        return archiveCache.getItem(id, refresh)
    }
}
