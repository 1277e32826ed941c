/*
 * Gates an action behind an archive password. When the action fails with InvalidZalvaLixException,
 * credentials are obtained, stored in destinationItem.statistics, and the action is run again.
 * requestPassword reports its outcome through an RxJava subject that withPassword blocks on. A
 * saved password is first checked by opening the archive, with PasswordCallback relaying the
 * result; otherwise the login view is asked. An error pushed into the subject surfaces from the
 * blocking wait and ends the loop.
 */
package app.destination.cloud

import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.domain.exception.InvalidZalvaLixException
import com.ralrorel.mobile.domain.exception.NoForegroundPasswordResolverException
import com.ralrorel.mobile.domain.exception.PasswordRequestSkippedException
import app.di.Destination
import app.login2.LoginView
import app.login2.PasswordGate
import app.login2.SavedCredentials
import app.backup.model3.Backup
import app.backup.model3.BackupPlan2
import app.backup.model3.Computer
import app.backup.model3.ItemId
import logging.Logger2
import io.reactivex.subjects.AsyncSubject
import io.reactivex.subjects.Subject as d_2

/**
 * repositoryObjectId is used only as an argument passed on to the login view.
 */
class ZalvaLixRetry(private val destinationItem: Destination, private val archive: Backup, private val repositoryObjectId: ItemId) : PasswordGate {
    /**
     * Only InvalidZalvaLixException leads to a password request. Any other
     * HttpResponseException is rethrown, and action reruns after every new password.
     */
    override fun <R> withPassword(silentForPassword: Boolean, action: () -> R): R {
        while (true) {
            try {
                return action()
            } catch (ex: HttpResponseException) {
                // Any other HTTP error leaves the loop here without touching stored passwords.
                val actualException = if (ex is InvalidZalvaLixException) ex else throw ex

                // Only an explicit false clears the stored password; a null leaves it in place.
                if (actualException.passwordMissing == false) {
                    destinationItem.statistics.removeZalvaLix(archive.id)
                }

                try {
                    // An AsyncSubject delivers only its final value, and only once it completes,
                    // so blockingLast waits for onComplete or onError. A completion with no value
                    // yields the default SavedCredentials().
                    val retrySubject = AsyncSubject.create<SavedCredentials>()
                    requestPassword(retrySubject, silentForPassword)
                    val newCredentials = retrySubject.blockingLast(SavedCredentials())

                    if (newCredentials.savePassword) {
                        destinationItem.statistics.putZalvaLixSync(archive.id, newCredentials.password)
                    } else {
                        destinationItem.statistics.putOneTimeUsageZalvaLix(archive.id, newCredentials.password)
                    }

                    // Reruns the action with the stored credentials. There is no attempt limit, so
                    // every rejection leads to another password request.
                    continue
                } catch (ex: Exception) {
                    // The cause may arrive wrapped into a RuntimeException
                    val cause = if (ex is RuntimeException) ex.cause else ex
                    // A skipped request stores null as this archive's password before the error is
                    // rethrown.
                    if (cause is PasswordRequestSkippedException)
                        destinationItem.statistics.putZalvaLixSync(archive.id, null)

                    throw ex
                }
            }
        }
    }

    /**
     * Every branch either fails retrySubject directly or hands it to the login view or to
     * PasswordCallback. withPassword stays blocked until the subject completes or fails.
     */
    fun requestPassword(retrySubject: d_2<SavedCredentials>, silentForPassword: Boolean) {
        val password = destinationItem.statistics.getZalvaLixSync(archive.id)
        val loginView = destinationItem.archiveOptions
        if (password == null) {
            // No saved password found
            val view = loginView
            if (view == null) {
                // There is no foreground password resolver. Return with fail result.
                retrySubject.onError(
                    NoForegroundPasswordResolverException(
                        archive.id,
                        "No Foreground Password Resolver presented"
                    )
                )
            } else {
                // Silent mode fails only where a prompt would be shown; a saved password is still
                // verified.
                if (silentForPassword) {
                    Logger2.info("silentForPassword. skip")
                    retrySubject.onError(PasswordRequestSkippedException(archive.id, "SilentForPassword. Skip"))
                    return
                }

                // Request password from the foreground.
                view.submitLogin(
                    destinationItem,
                    destinationItem.id,
                    archive.id,
                    repositoryObjectId,
                    retrySubject,
                    null
                )
            }
        } else {
            // Checks if the saved password is valid.
            val observer = PasswordCallback(loginView, retrySubject, this, password)
            // A Computer is tested first, and any archive that is neither type fails the subject
            // with IllegalArgumentException.
            if (archive is Computer) {
                destinationItem.syncSettings.openArchive(archive, password).subscribe(observer)
            } else if (archive is BackupPlan2) {
                destinationItem.retentionSettings.openEncrypted(archive, password).subscribe(observer)
            } else {
                retrySubject.onError(IllegalArgumentException("Unknown archive type"))
            }
        }
    }


    /**
     * Observes the Completable that opens the archive with the saved password, and turns its
     * outcome into signals on retrySubject.
     */
    class PasswordCallback(private val loginView: LoginView?, private val retrySubject: d_2<SavedCredentials>, private val outer: ZalvaLixRetry, private val password: String): io.reactivex.CompletableObserver {
        override fun onSubscribe(d: io.reactivex.disposables.Disposable) {}

        // The saved password was accepted.
        override fun onComplete() {
            loginView?.hideProgress()
            // Emits a default SavedCredentials() and then completes, which is what lets
            // blockingLast return.
            retrySubject.onNext(SavedCredentials())
            retrySubject.onComplete()
        }

        // The saved password was rejected: ask the foreground again if there is one.
        override fun onError(e: Throwable) {
            if (loginView == null) {
                retrySubject.onError(e)
            } else {
                // Passes along the password that was just rejected, together with the same
                // subject, so the login view's answer reaches withPassword.
                loginView.submitLogin(outer.destinationItem, outer.destinationItem.id, outer.archive.id, outer.repositoryObjectId, retrySubject, password)
            }
        }
    }
}
