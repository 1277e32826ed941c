/*
 * Builds the config objects that BackupWorkScheduler turns into work requests. Each call reads the
 * current network, notification and schedule flags from the destination settings, and the pause
 * state from the backup status controller. Periodic configs use fixed periods. The resume,
 * after-settings and trigger configs also get an initial delay computed from the pause end time,
 * so a config reflects state only as of its creation.
 */
package app.backup.schedule

import android.net.Uri
import app.archive2.DestinationSettingsState
import app.backup.control.BackupStatusController
import java.util.concurrent.TimeUnit

class ScheduleConfigFactory(
    private val settingsInteractor: DestinationSettingsState,
    private val backupInfoMarker: BackupStatusController
) {
    /**
     * The delay is the pause end time minus the current time in milliseconds, and it is enabled
     * only while the backup is paused. For example, a pause ending 600000 ms from now gives a
     * 10-minute delay.
     */
    private fun createInitialDelay(): InitialTimeDelay {
        val pauseEndTime = this.backupInfoMarker.getPauseEndTime() - System.currentTimeMillis()
        return InitialTimeDelay(
            this.backupInfoMarker.isBackupPaused,
            pauseEndTime,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * While roaming, the trigger intervals are 30 and 300 seconds; otherwise they are 15 and 30
     * minutes, passed in TriggerUpdateIntervals constructor order.
     */
    private fun createBackoffConfig(): TriggerUpdateIntervals {
        if (this.settingsInteractor.isRoaming) {
            return TriggerUpdateIntervals(30,300, TimeUnit.SECONDS)
        }
        return TriggerUpdateIntervals(15, 30, TimeUnit.MINUTES)
    }

    /**
     * An 8-hour period with a 30-minute flex lets the analysis run once within the last 30 minutes
     * of each 8-hour period.
     */
    fun createAnalyzeConfig(): AnalyzeBackupWorkerConfig {
        return AnalyzeBackupWorkerConfig(
            UniqueWorkType.ANALYZE_BACKUP,
            8,
            TimeUnit.HOURS,
            30,
            TimeUnit.MINUTES
        )
    }

    /**
     * Uses the same settings flags and pause delay as the resume configs. Its type is what
     * scheduleManualBackupWork accepts.
     */
    fun createAfterSettingsChangeConfig(): CheckBackupAfterSettingsChangeWorkConfig {
        return CheckBackupAfterSettingsChangeWorkConfig(
            UniqueWorkType.AFTER_SETTINGS_CHANGE_BACKUP, settingsInteractor.isWifiOnly,
            settingsInteractor.isNotificationsEnabled,
            settingsInteractor.isScheduledFlag,
            createInitialDelay()
        )
    }

    /**
     * A 7-day period with a 4-hour flex, for scheduleCheckProtection.
     */
    fun createCheckProtectionConfig(): CheckProtectionWorkerConfig {
        return CheckProtectionWorkerConfig(
            UniqueWorkType.CHECK_PROTECTION,
            7,
            TimeUnit.DAYS,
            4,
            TimeUnit.HOURS
        )
    }

    fun createResumeAfterInterruptionConfig(): ManualBackupAfterInterruptionWorkerConfig {
        return ManualBackupAfterInterruptionWorkerConfig(
            UniqueWorkType.RESUME_MANUAL_BACKUP_AFTER_INTERRUPTION,
            settingsInteractor.isWifiOnly,
            settingsInteractor.isNotificationsEnabled,
            settingsInteractor.isScheduledFlag,
            createInitialDelay()
        )
    }

    fun createResumeAfterPauseConfig(): ManualBackupAfterPauseWorkerConfig {
        return ManualBackupAfterPauseWorkerConfig(
            UniqueWorkType.RESUME_MANUAL_BACKUP_AFTER_PAUSE,
            settingsInteractor.isWifiOnly,
            settingsInteractor.isNotificationsEnabled,
            settingsInteractor.isScheduledFlag,
            createInitialDelay()
        )
    }

    /**
     * Carries only the Wi-Fi flag, which matches the network-only constraint in
     * scheduleManualBackupRequest.
     */
    fun createManualBackupConfig(): ManualBackupWorkerConfig {
        return ManualBackupWorkerConfig(
            UniqueWorkType.MANUAL_BACKUP,
            settingsInteractor.isWifiOnly
        )
    }

    /**
     * Adds the roaming-dependent trigger intervals and the caller's URIs to the usual flags and
     * pause delay.
     */
    fun createTriggerConfig(triggerUris: Set<Uri>): TriggerWorkerConfig {
        return TriggerWorkerConfig(
            UniqueWorkType.TRIGGER_BACKUP,
            settingsInteractor.isWifiOnly,
            settingsInteractor.isNotificationsEnabled,
            settingsInteractor.isScheduledFlag,
            createBackoffConfig(),
            createInitialDelay(),
            triggerUris
        )
    }

    companion object {

    }
}
