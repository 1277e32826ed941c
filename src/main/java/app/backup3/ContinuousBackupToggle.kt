package app.backup3

import app.archive2.DestinationSettingsState
import app.backup.works.BackupSetting
import app.backup.works.BackupWorksFacade
import io.reactivex.schedulers.Schedulers
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

class ContinuousBackupToggle(
    private val settingsInteractor: DestinationSettingsState,
    private val continuousBackupEngine: BackupWorksFacade,
) {
    private fun scheduleSettingUpdate(
        continuousBackupEngine: BackupWorksFacade,
        setting: BackupSetting
    ): Disposable {
        // The work goes through applySetting, and subscribe() is called here, so the update starts
        // without the caller subscribing.
        return Completable.fromRunnable { applySetting(continuousBackupEngine, setting) }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    private fun applySetting(
        continuousBackupEngine: BackupWorksFacade,
        setting: BackupSetting
    ) {
        continuousBackupEngine.onSettingChanged(setting)
    }

    fun setContinuousBackupEnabled(enabled: Boolean) {
        // The flag is stored before the engine is notified. The engine is told only which setting
        // changed, not its new value.
        // Stored under the continuous-backup preference, which the settings state names isPaused.
        settingsInteractor.isPaused = enabled
        scheduleSettingUpdate(continuousBackupEngine, BackupSetting.CONTINUOUS_BACKUP)
    }
}
