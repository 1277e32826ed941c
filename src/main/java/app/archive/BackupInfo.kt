/*
 * Holds the mutable state of one backup as a plain class with hand-written equality. A backupId of
 * -1 marks the stage before an archive exists, and the derived flags below read that stage. equals
 * and hashCode cover only four identity fields, while sameContent gives the field-by-field
 * comparison.
 */
package app.archive

import app.operation2.OperationState
import app.operation2.TimeInterval

/**
 * Every field except id is a var. Changing archiveId, backupId or updateTime on an instance
 * already held in a hashed collection changes its hashCode.
 */
class BackupInfo(
    val id: String,
    var archiveId: String,
    var backupId: Long,
    var deviceName: String,
    var deviceId: String,
    var possibleResources: Int,
    var desiredResources: Int,
    var encrypted: Boolean,
    var archiveSize: Long,
    var creationTime: String,
    var commitTime: String,
    var committed: Boolean,
    var compressedSize: Long,
    var userDataSize: Long,
    var updateTime: Long,
    var error: ErrorType,
    var countResourcesToBackUp: Long,
    var firstBackupStarted: Boolean,
    var backedUpResources: Int,
    var pauseType: TimeInterval,
    var lastBackupFailureType: OperationState,
    var attempts: Int,
    var startAt: Long?,
    var disabled: Boolean,
)
{
    /**
     * Example: archiveId "a" with backupId -1 gives true here and false for isArchiveCreated. An
     * empty archiveId makes both flags false.
     */
    val isPendingCreation: Boolean
        get() = archiveId.isNotEmpty() && backupId == -1L

    val isArchiveCreated: Boolean
        get() = (archiveId.isNotEmpty() && backupId != -1L)

    /**
     * Unlike the two checks above, this one ignores archiveId, so it can be true while archiveId
     * is empty.
     */
    val isWaitingManualOperation: Boolean
        get() = backupId == -1L && lastBackupFailureType == OperationState.AFTER_MANUAL_OPERATION

    /**
     * True whenever the first backup has not started, whatever disabled holds. Once
     * firstBackupStarted is true, the result follows disabled.
     */
    val isFinished: Boolean
        get() = (!firstBackupStarted || disabled)

    // Equality by id, archiveId, backupId and updateTime only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BackupInfo

        if (id != other.id) return false
        if (archiveId != other.archiveId) return false
        if (backupId != other.backupId) return false
        // Two infos that are equal here may still differ in any other field, and sameContent
        // ignores updateTime instead, so the two checks can disagree either way.
        return updateTime == other.updateTime
    }

    override fun hashCode(): Int {
        // Combines the same four fields as equals with the usual 31 multiplier, so equal objects
        // always get equal hashes.
        var result = id.hashCode()
        result = 31 * result + archiveId.hashCode()
        result = 31 * result + backupId.hashCode()
        result = 31 * result + updateTime.hashCode()
        return result
    }

    override fun toString(): String {
        return "BackupInfo(id=$id, archiveId=$archiveId, backupId=$backupId, deviceName=$deviceName, deviceId=$deviceId, possibleResources=$possibleResources, desiredResources=$desiredResources, encrypted=$encrypted, archiveSize=$archiveSize, creationTime=$creationTime, commitTime=$commitTime, committed=$committed, compressedSize=$compressedSize, userDataSize=$userDataSize, updateTime=$updateTime, error=$error, countResourcesToBackUp=$countResourcesToBackUp, firstBackupStarted=$firstBackupStarted, backedUpResources=$backedUpResources, pauseType=$pauseType, lastBackupFailureType=$lastBackupFailureType, attempts=$attempts, startAt=$startAt, disabled=$disabled)"
    }

    // Compares every field except updateTime
    fun sameContent(other: Any?): Boolean {
        if (this === other) return true
        // A null or non-BackupInfo argument returns false without throwing.
        if (other !is BackupInfo) return false

        if (id != other.id) return false
        if (archiveId != other.archiveId) return false
        if (backupId != other.backupId) return false
        if (deviceName != other.deviceName) return false
        if (deviceId != other.deviceId) return false
        if (possibleResources != other.possibleResources) return false
        if (desiredResources != other.desiredResources) return false
        if (encrypted != other.encrypted) return false
        if (archiveSize != other.archiveSize) return false
        if (creationTime != other.creationTime) return false
        if (commitTime != other.commitTime) return false
        if (committed != other.committed) return false
        if (compressedSize != other.compressedSize) return false
        if (userDataSize != other.userDataSize) return false
        if (error != other.error) return false
        if (countResourcesToBackUp != other.countResourcesToBackUp) return false
        if (firstBackupStarted != other.firstBackupStarted) return false
        if (backedUpResources != other.backedUpResources) return false
        if (pauseType != other.pauseType) return false
        if (lastBackupFailureType != other.lastBackupFailureType) return false
        if (attempts != other.attempts) return false
        if (startAt != other.startAt) return false
        return disabled == other.disabled
    }


    companion object
}
