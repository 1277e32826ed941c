/*
 * Runs a backup for one destination and then refreshes that destination's last-backup record.
 * startBackup subscribes on the RxJava io scheduler to the Completable from the sync's
 * unlockDestinationItem, and may store the password as soon as the subscription starts. On
 * completion or error it calls updateLastBackup with either null or the error to report.
 * updateLastBackup reloads the archive, resets the destination's encryptionKey or passes the error
 * to it, logs analytics events and finally invokes the caller's onDone. The caller gets the backup
 * stage's Disposable through onSubscribe; the later subscriptions are not exposed.
 */
package app.archive2

import android.annotation.SuppressLint
import app.di.Destination
import app.di.DestinationRepository
import app.sync2.DestinationSync
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.BackupException
import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.domain.exception.InvalidZalvaLixException
import com.ralrorel.mobile.domain.exception.NoSuitableConnectionException
import com.ralrorel.mobile.domain.exception.PasswordRequestSkippedException
import com.ralrorel.mobile.domain.exception.PermissionsException
import logging.Logger2
import io.reactivex.schedulers.Schedulers as a_2
import io.reactivex.CompletableObserver as d_2
import io.reactivex.Single as t_2
import io.reactivex.disposables.Disposable as c_2

class BackupController
constructor(
    private val destinationManager: DestinationRepository,
    private val scheduler: DestinationSync,
    val lastBackupInteractor: ArchiveDeviceLoader
) {

    private fun findDestination(destinationId: String): Destination {
        return destinationManager.getDestinationById(destinationId)
    }

    private fun findDestinationForUpdate(destinationId: String): Destination {
        return destinationManager.getDestinationById(destinationId)
    }

    // Fire-and-forget: looks the destination up on the io scheduler and saves the password,
    // converted to a String, under the destination's path in its statistics. Success and failure
    // are both ignored, so a failed save is never reported, and the log line carries only the id.
    @SuppressLint("CheckResult")
    private fun storeZalvaLix(destinationId: String, password: CharArray) {
        Logger2.e("storeZalvaLix $destinationId")
        t_2.fromCallable { findDestination(destinationId) }
            .doOnSuccess { it.statistics.putZalvaLixSync(it.path, password.concatToString()) }
            .subscribeOn(a_2.io())
            .subscribe({

            }, {

            })
    }

    // Runs after the backup stage ends. It logs the started event, then looks up the destination
    // on io and reloads its archive; onDone always receives the original backupError, whatever the
    // reload does.
    @SuppressLint("CheckResult")
    private fun updateLastBackup(
        destinationId: String,
        backupError: Throwable?,
        onDone: ((String, Throwable?) -> Unit)?
    ) {
        // The success event is logged only from the block given to doOnSuccess below.
        App.analytics().logBackgroundBackupStarted()
        Logger2.e("Update lastBackup from the server for $destinationId, withError=$backupError")
        t_2.fromCallable { findDestinationForUpdate(destinationId) }.flatMapMaybe { destinationItem ->
            // The third parameter keeps its default value
            lastBackupInteractor.loadArchive(
                destinationId = destinationId,
                refreshArchive = true
            )
                .doOnSuccess {
                    // With no backup error the key is reset; otherwise the error goes to
                    // onNonFatalError and the success event is skipped.
                    if (backupError == null) {
                        destinationItem.encryptionKey.reset()
                    } else {
                        destinationItem.encryptionKey.onNonFatalError(backupError)
                    }
                    if (backupError == null) App.analytics().logBackgroundBackupSuccess()
                }
                .doOnComplete {
                    // An empty reload resets the key only after a clean backup; when there was a
                    // backup error, the key is left untouched here.
                    if (backupError == null) {
                        destinationItem.encryptionKey.reset()
                    }
                }
                .doOnError {
                    // A failed reload handles the key the same way as a successful one, based on
                    // the backup's own error; the reload error itself reaches only the
                    // subscriber's Logger2.e.
                    if (backupError == null) {
                        destinationItem.encryptionKey.reset()
                    } else {
                        destinationItem.encryptionKey.onNonFatalError(backupError)
                    }
                }
        }
            .doFinally {
                // doFinally also runs on disposal, so onDone fires exactly once whether the chain
                // succeeds, errors or is disposed, on the thread where the chain ends rather than
                // on the caller's thread.
                onDone?.invoke(destinationId, backupError)
            }
            .subscribeOn(a_2.io())
            .subscribe({
            }, { Logger2.e(it) })
    }

    fun isBackupInProgress(destinationId: String): Boolean {
        return scheduler.isDestinationReady(destinationId)
    }

    // Returns right after subscribing; results arrive only through onSubscribe and onDone. With a
    // null password nothing is stored.
    @Throws(InterruptedException::class)
    fun startBackup(
        destinationId: String,
        password: CharArray?,
        storePassword: Boolean,
        onSubscribe: ((c_2) -> Unit)? = null,
        onDone: ((String, Throwable?) -> Unit)? = null
    ) {
        Logger2.e("backup($destinationId, with${if (password == null) "out" else ""} password)")
        scheduler.unlockDestinationItem(destinationId, password).subscribeOn(a_2.io())
            .subscribe(object : d_2 {

                // The Disposable is handed out before the optional store, so the caller can cancel
                // from the start.
                override fun onSubscribe(d: c_2) {
                    onSubscribe?.invoke(d)
                    // Storing happens in onSubscribe rather than in onComplete, so it does not wait for the backup to
                    // complete. It needs both a password and storePassword.
                    if (password != null && storePassword) storeZalvaLix(
                        destinationId,
                        password
                    )
                }

                // Passing a null backupError here means the key is reset after the reload and the
                // success event is logged.
                override fun onComplete() {
                    Logger2.e("onComplete backup($destinationId, with${if (password == null) "out" else ""} password)")
                    updateLastBackup(
                        destinationId = destinationId,
                        backupError = null,
                        onDone = onDone
                    )
                }

                override fun onError(e: Throwable) {
                    val message =
                        "onError backup($destinationId, with${if (password == null) "out" else ""} password)"
                    var error = e
                    // A wrong archive password is unwrapped, so the key and onDone get
                    // InvalidZalvaLixException itself rather than the BackupException
                    // around it.
                    if (e is BackupException && e.cause is InvalidZalvaLixException) {
                        Logger2.d(e, message)
                        error = e.cause!!
                    } else if (e is PermissionsException) {
                        // Permission failures are logged as a warning built from the message and
                        // the exception text, not at debug level with the throwable.
                        Logger2.warn("$message $e")
                    } else {
                        Logger2.d(e, message)
                    }

                    // A plain cancellation is not reported as an error
                    updateLastBackup(
                        destinationId = destinationId,
                        backupError = if (error is PasswordRequestSkippedException || error is NoSuitableConnectionException || error !is CancelException) {
                            // For example, a CancelException that is neither
                            // PasswordRequestSkippedException nor NoSuitableConnectionException
                            // becomes null, so the key is reset and onDone gets null. Any error
                            // that is not a CancelException passes through unchanged.
                            error
                        } else {
                            null
                        },
                        onDone = onDone
                    )
                }
            })
    }
}
