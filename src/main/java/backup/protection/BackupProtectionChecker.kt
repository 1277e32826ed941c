/*
 * Decides whether to show a backup-protection notification. checkAndNotify does nothing when sync
 * is not allowed or the app is restricted. Otherwise it builds a CheckProtectionInfo from the
 * destinations that pass shouldMigrate(false), logs it, and lets isProtectionNeeded reduce the
 * three flags to yes or no. A yes shows an untracked notification; nothing is kept between calls,
 * so each call recomputes from the current destinations.
 */
package backup.protection

import app.archive.BackupInfo
import app.archive2.DestinationSettingsState
import app.backup.works.BackupWorksManager
import app.di.Destination
import app.di.DestinationRepository
import app.notification.NotificationPresenter
import com.ralrorel.mobile.App
import logging.Logger2

class BackupProtectionChecker(
    private val settingsInteractor: DestinationSettingsState,
    private val destinationManager: DestinationRepository,
    private val notificationsInteractor: NotificationPresenter,
    private val backupWorksManager: BackupWorksManager
) {

    /**
     * Only destinations that pass shouldMigrate(false) count, and a destination whose
     * destinationInfo yields no backup info drops out before the per-backup checks.
     */
    private fun buildProtectionInfo(): CheckProtectionInfo {
        val destinations: List<Destination> =
            destinationManager.destinations.filter { destination ->
                destination.shouldMigrate(false)
            }

        val backupInfoList: List<BackupInfo> =
                destinations.mapNotNull { it.destinationInfo.findBackupInfo() }

        // A backupId of -1 counts as no backup, so a lone destination whose backup info has id -1
        // still gives noBackupAtAll = true.
        val backupInfosWithBackupId: List<BackupInfo> =
            backupInfoList.filter { it.backupId != -1L }

        val allMobileClientArchiveInfosList: List<BackupInfo> =
                destinations.mapNotNull { it.destinationInfo.findBackupInfo() }

        val isFirstStartedBackupInfosList: List<BackupInfo> =
            allMobileClientArchiveInfosList.filter { it.firstBackupStarted }

        return CheckProtectionInfo(
            noSignedIn = destinations.isEmpty(),
            noBackupAtAll = backupInfosWithBackupId.isEmpty(),
            noTryingToBackup = destinations.isEmpty() || isFirstStartedBackupInfosList.isEmpty()
        )
    }


    private fun isCheckEnabled(): Boolean = settingsInteractor.isSyncAllowed && !App.isRestricted()

    private fun isProtectionNeeded(protectionInfo: CheckProtectionInfo): Boolean {
        // Only NO_BACKUP and NO_START_BACKUP trigger, so noSignedIn alone never does; an empty
        // destination list also sets noTryingToBackup, though, and so still leads to the
        // notification.
        val decline = setOf(
            BackupBlockReason.NO_BACKUP,
            BackupBlockReason.NO_START_BACKUP
        )
        when {
            BackupBlockReason.NOT_SIGNED_IN in decline && protectionInfo.noSignedIn ->
                return true
            BackupBlockReason.NO_BACKUP in decline && protectionInfo.noBackupAtAll ->
                return true
            BackupBlockReason.NO_START_BACKUP in decline && protectionInfo.noTryingToBackup ->
                return true
        }
        Logger2.debug("Nothing to do. All conditions are false. Device is protected")
        return false
    }

    fun checkAndNotify() {
        if (!isCheckEnabled()) {
            return
        }
        val protectionInfo = buildProtectionInfo()
        Logger2.info(protectionInfo.toString())
        if (isProtectionNeeded(protectionInfo)) {
            // показываем нотификацию
            notificationsInteractor.showUntrackedNotification()
        }
    }
}
