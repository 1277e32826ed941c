/*
 * Validates the password pair, encrypts the chosen destination's backup on a background thread and
 * reports back to the view. SET_ARCHIVE_PASSWORD_TAG marks an encryption in progress. While it is
 * set, the button is kept disabled and new requests are ignored. The tag is cleared when the
 * request terminates, or when the view is destroyed for a reason other than a configuration
 * change. On success the flow returns to its root screen.
 */
package app.obberio

import android.os.Bundle
import android.text.Editable
import app.backups.flow.BackupFlowPresenter
import app.restore.TaggedBaseView
import logging.Logger2
import io.reactivex.Completable as b_2
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class EncryptBackupPresenter : TaggedBaseView<EncryptBackupView, BackupFlowPresenter>() {
    companion object {
        const val TAG = "ObbeRioPresenter"
        const val SET_ARCHIVE_PASSWORD_TAG = "SET_ARCHIVE_PASSWORD_TAG"

        fun newInstance(destinationId: String) = EncryptBackupPresenter().apply {
            arguments = Bundle().apply {
                putString("di_id", destinationId)
            }
        }
    }

    init {
        screenName = TAG
    }

    /**
     * Fields are cleared only on a fresh start, so text survives recreation. The button is then
     * disabled if an encryption is still running, for example after a rotation.
     */
    fun onViewReady(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            viewState.clearPasswordFields()
        }
        updateEncryptButtonState()
    }

    private fun updateEncryptButtonState() {
        if (hasTag(SET_ARCHIVE_PASSWORD_TAG)) {
            viewState.disableEncryptButton()
        }
    }

    fun encryptBackup(password: Editable, passwordCopy: Editable, savePassword: Boolean) {
        Logger2.debug("Encrypt backup in $diId")
        // Trimming makes " abc " match "abc", and an all-space password counts as empty.
        val key = password.trim().toString()
        val keyCopy = passwordCopy.trim().toString()

        if (key.isEmpty()) {
            viewState.showPasswordEmptyError()
            return
        }
        if (key != keyCopy) {
            viewState.showPasswordMismatchError()
            return
        }
        // The button is disabled before the running-request check, so a repeated click still
        // leaves it disabled while the first request runs.
        viewState.disableEncryptButton()

        if (hasTag(SET_ARCHIVE_PASSWORD_TAG)) {
            Logger2.warning("Ignore 'onEncryptClick'")
            return
        }

        // The destination lookup and the encryption run on the io scheduler, and results arrive on
        // the main thread. doAfterTerminate runs after either the success or the error callback:
        // it clears the tag and re-enables the button.
        val request =
            b_2.fromCallable {
                val item = destinationManager.getDestinationById(diId)
                item.backupStatistics.encrypt(item.path, key, savePassword)
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { onEncryptionFinished() }
                .subscribe({ finishEncryption() }, { e: Throwable -> viewState.showError(e) })

        // Storing the request under the tag is what makes hasTag report an encryption in progress.
        addDisposable(SET_ARCHIVE_PASSWORD_TAG, request)
    }

    private fun onEncryptionFinished() {
        clearTag(SET_ARCHIVE_PASSWORD_TAG)
        viewState.enableEncryptButton()
    }

    private fun finishEncryption() {
        scenario.showRootScreen()
    }

    /**
     * On a configuration change the tag is kept, so the recreated view still sees the running
     * request.
     */
    override fun destroyView(isChangingConfigurations: Boolean) {
        if (!isChangingConfigurations) {
            clearTag(SET_ARCHIVE_PASSWORD_TAG)
        }
        super.destroyView(isChangingConfigurations)
    }
}
