package backup

import app.archive.BackupInfo
import app.archive.ResourcesToBackupInfo
import app.backup.JobStore
import app.backup.model.BackupEntity2
import app.model.ResourceKind

object BackupMapper {
    /**
     * Arguments are positional, so their order must match the BackupInfo constructor; two swapped
     * arguments of the same type still compile.
     */
    fun toBackupInfo(backupEntity: BackupEntity2): BackupInfo = BackupInfo(backupEntity.id, backupEntity.name,
        backupEntity.origin, backupEntity.path, backupEntity.size, backupEntity.kind, backupEntity.mimeType,
        backupEntity.isHidden, backupEntity.version, backupEntity.lastModified, backupEntity.checksum,
        backupEntity.isDeleted, backupEntity.updatedAt, backupEntity.expiresAt, backupEntity.parentId,
        backupEntity.completedAt, backupEntity.status, backupEntity.isEncrypted, backupEntity.retryCount,
        backupEntity.state, backupEntity.priority, backupEntity.revision, backupEntity.createdAt,
        backupEntity.isPinned)

    /**
     * Field names differ between the two types, so each assignment states the pairing explicitly.
     * The id goes through the constructor and the rest is set afterwards.
     */
    fun toBackupEntity(backupInfo: BackupInfo): BackupEntity2 {
        return BackupEntity2(backupInfo.id).also {
            it.name = backupInfo.archiveId
            it.size = backupInfo.backupId
            it.path = backupInfo.deviceName
            it.origin = backupInfo.deviceId
            it.version = backupInfo.possibleResources
            it.revision = backupInfo.desiredResources
            it.isHidden = backupInfo.isEncrypted
            it.lastModified = backupInfo.archiveSize
            it.mimeType = backupInfo.creationTime
            it.checksum = backupInfo.commitTime
            it.isDeleted = backupInfo.isCommitted
            it.createdAt = backupInfo.compressedSize
            it.updatedAt = backupInfo.userDataSize
            it.expiresAt = backupInfo.updateTime
            it.status = backupInfo.error
            it.completedAt = backupInfo.countResourcesToBackUp
            it.isEncrypted = backupInfo.isFirstBackupStarted
            it.retryCount = backupInfo.backedUpResources
            it.state = backupInfo.pauseType
            it.kind = backupInfo.lastBackupFailureType
            it.priority = backupInfo.attempts
            it.parentId = backupInfo.startAt
            it.isPinned = backupInfo.isDisabled
        }
    }

    /**
     * Stored entity id becomes archiveId; the raw desiredResources value is decoded by
     * ResourceKind.fromValue.
     */
    fun toEntityResult(entity: JobStore.ResourcesToBackup) : ResourcesToBackupInfo =
        ResourcesToBackupInfo(archiveId = entity.id, desiredResources =
        ResourceKind.fromValue(entity.desiredResources))
}
