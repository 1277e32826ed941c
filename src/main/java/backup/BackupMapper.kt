/*
 * Copies backup records between the BackupEntity form and the BackupInfo form, and turns a
 * JobStore.ResourcesToBackup row into ResourcesToBackupInfo. toBackupInfo passes the entity's
 * fields positionally, while toBackupEntity assigns them one by one, pairing the same fields in
 * the same sequence. A field added in one direction therefore needs the matching change in the
 * other.
 */
package backup

import app.archive.BackupInfo
import app.archive.ResourcesToBackupInfo
import app.backup.JobStore
import app.backup.model.BackupEntity
import app.model.ResourceKind

object BackupMapper {
    /**
     * The arguments are positional, so their order has to follow BackupInfo's constructor
     * parameters exactly. Swapping two fields of the same type would still compile.
     */
    fun toBackupInfo(backupEntity: BackupEntity): BackupInfo = BackupInfo(backupEntity.id, backupEntity.name,
        backupEntity.size, backupEntity.path, backupEntity.origin, backupEntity.version, backupEntity.revision,
        backupEntity.isHidden, backupEntity.lastModified, backupEntity.mimeType, backupEntity.checksum,
        backupEntity.isDeleted, backupEntity.createdAt, backupEntity.updatedAt, backupEntity.expiresAt,
        backupEntity.status, backupEntity.completedAt, backupEntity.isEncrypted, backupEntity.retryCount,
        backupEntity.state, backupEntity.kind, backupEntity.priority, backupEntity.parentId,
        backupEntity.isPinned)

    fun toBackupEntity(backupInfo: BackupInfo): BackupEntity {
        // Only the id goes through the constructor. Every other field is set afterwards, in the
        // same order as toBackupInfo's arguments.
        return BackupEntity(backupInfo.id).also {
            it.name = backupInfo.archiveId
            it.size = backupInfo.backupId
            it.path = backupInfo.deviceName
            it.origin = backupInfo.deviceId
            it.version = backupInfo.possibleResources
            it.revision = backupInfo.desiredResources
            it.isHidden = backupInfo.encrypted
            it.lastModified = backupInfo.archiveSize
            it.mimeType = backupInfo.creationTime
            it.checksum = backupInfo.commitTime
            it.isDeleted = backupInfo.committed
            it.createdAt = backupInfo.compressedSize
            it.updatedAt = backupInfo.userDataSize
            it.expiresAt = backupInfo.updateTime
            it.status = backupInfo.error
            it.completedAt = backupInfo.countResourcesToBackUp
            it.isEncrypted = backupInfo.firstBackupStarted
            it.retryCount = backupInfo.backedUpResources
            it.state = backupInfo.pauseType
            it.kind = backupInfo.lastBackupFailureType
            it.priority = backupInfo.attempts
            it.parentId = backupInfo.startAt
            it.isPinned = backupInfo.disabled
        }
    }

    /**
     * The stored desiredResources Int is handed to ResourceKind.fromInt, and id carries over as
     * destinationItemId.
     */
    fun toEntityResult(entity: JobStore.ResourcesToBackup) : ResourcesToBackupInfo =
        ResourcesToBackupInfo(destinationItemId = entity.id, desiredResources =
        ResourceKind.fromInt(entity.desiredResources))
}
