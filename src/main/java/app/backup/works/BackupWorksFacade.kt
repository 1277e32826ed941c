/*
 * Thin delegating layer over BackupWorksManager. Each public call logs its arguments and forwards
 * to the manager, except the next-scheduled-time query, which reads from the status controller.
 * Update notifications come from a single flowable taken from the manager at construction and
 * handed to every caller, so all subscribers share the manager's combined stream.
 */
package app.backup.works

import app.backup.control.BackupStatusController
import app.backup.model2.Maybe
import app.backup.model2.toMaybe
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import logging.Logger2
import app.operation2.TimeInterval

class BackupWorksFacade(
    private val backupWorksManager: BackupWorksManager,
    private val backupInfoMarker: BackupStatusController
) {
    /**
     * Read once here, so every getUpdates caller gets the same flowable instance.
     */
    private val updatesObservable: Flowable<Unit> = backupWorksManager.getWorksUpdates()

    private fun getBackupInfoOption(destinationItemId: String): Maybe<Long> =
        backupInfoMarker.getNextScheduledTime(destinationItemId).toMaybe()

    fun backUp(destinationId: String, password: CharArray?, savePassword: Boolean): Completable {
        // Only whether a password was passed is logged, never its characters.
        Logger2.debug("Back up with completable for destination: [$destinationId], password not null: [${password != null}], savePassword: [$savePassword]")
        return backupWorksManager.backUp(destinationId, password, savePassword)
    }

    fun cancelBackup(destinationId: String?): Completable {
        Logger2.debug("Cancel with completable for destination: [$destinationId]")
        return backupWorksManager.cancelBackup(destinationId)
    }

    fun getDestinationOption(destinationItemId: String): Single<Maybe<Long>> {
        // Wrapped in fromCallable, so the controller is queried when the Single is subscribed, not
        // when this method is called.
        return Single.fromCallable { getBackupInfoOption(destinationItemId) }
    }

    fun getUpdates(): Flowable<Unit> = updatesObservable

    fun handlePause(pauseType: TimeInterval, destinationId: String) {
        Logger2.debug("Handle pause or cancellation with pauseType: [$pauseType] for destination: [$destinationId]")
        backupWorksManager.handlePause(pauseType, destinationId)
    }

    fun onSettingChanged(setting: BackupSetting) {
        Logger2.debug("On setting: [$setting] changed.")
        backupWorksManager.onSettingChanged(setting)
    }
}
