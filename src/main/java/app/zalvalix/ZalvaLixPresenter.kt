/*
 * Runs the password flow for encrypted archives. submitLogin stores the destination and an
 * optional waiting Subject, then asks the view for a password; the view answers through
 * onPasswordEntered or cancelPasswordEntry. onPasswordEntered looks the item up on the io
 * scheduler under GET_ARCHIVE_TAG, then either hands the credentials to the waiting Subject or
 * opens the archive under USE_PASSWORD_TAG and reports to passwordUsedListener. A failed open
 * shows an error and asks again with the tried password. destinationItem must be set before
 * onPasswordEntered runs, and scenarioCallback is nulled before it is signalled so it receives one
 * terminal event.
 */
package app.zalvalix

import app.backup.model2.EmptyMaybe
import app.backup.model2.Maybe
import app.backup.model2.toMaybe
import app.backup.model3.Backup
import app.backup.model3.BackupPlan2
import app.backup.model3.ItemId
import app.backup.model3.Computer
import app.backup.model3.Identifiable
import app.backups.flow.BaseNavigator
import app.di.Destination
import logging.Logger2
import app.login2.LoginView
import app.login2.SavedCredentials
import app.restore.TaggedBaseView
import com.ralrorel.mobile.domain.exception.InvalidZalvaLixException
import com.ralrorel.mobile.domain.exception.PasswordRequestSkippedException
import io.reactivex.subjects.Subject
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Single
import io.reactivex.CompletableObserver
import io.reactivex.Completable

open class ZalvaLixPresenter<S> : TaggedBaseView<ZalvaLixView, S>(), LoginView where S : BaseNavigator {
    companion object {
        private fun showPasswordRequest(presenter: ZalvaLixPresenter<*>, destinationId: String, archiveId: String, repositoryObjectId: ItemId, password: String?) {
            presenter.displayPasswordRequest(destinationId, archiveId, repositoryObjectId, password)
        }

        /**
         * Registering under a tag lets clearTag or disposeAll cancel the open in flight.
         */
        private fun bindScenario(presenter: ZalvaLixPresenter<*>, GET_ARCHIVE_TAG: String, usePasswordObserver: Disposable) {
            presenter.addDisposable(GET_ARCHIVE_TAG, usePasswordObserver)
        }

        /**
         * A null password yields an empty Maybe without querying the destination, so the cancel
         * path reaches the callback without a lookup.
         */
        private fun loadArchive(password: String?, destinationItem: app.di.Destination, repositoryObjectId: ItemId): Maybe<Identifiable> {
            return if (password == null)
                EmptyMaybe()
            else
                destinationItem.getItem(repositoryObjectId, false).toMaybe()
        }

        private fun clearArchiveTag(presenter: ZalvaLixPresenter<*>) {
            presenter.clearTag("GET_ARCHIVE_TAG")
        }

        private fun forwardSuccess(callback: (Maybe<Identifiable>) -> Unit, o: Maybe<Identifiable>) {
            callback(o)
        }

        private fun forwardError(callback: (Throwable) -> Unit, o: Throwable) {
            callback(o)
        }
    }

    val defaultPasswordListener: PasswordUsedListener = DefaultPasswordUsedListener()
    /**
     * When null, outcomes only update the view.
     */
    var passwordUsedListener: PasswordUsedListener? = null
    /**
     * Set by submitLogin; while non-null, entered passwords go to this Subject instead of opening
     * the archive here.
     */
    private var scenarioCallback: Subject<SavedCredentials>? = null
    var destinationItem: app.di.Destination? = null

    init {
        screenName = "ZalvaLixPresenter"
    }

    private fun displayPasswordRequest(destinationId: String, archiveId: String, repositoryObjectId: ItemId, password: String?) {
        Logger2.info("Showing a password request for archive $archiveId in $destinationId")
        viewState.displayPasswordRequest(destinationId, archiveId, repositoryObjectId, password)
    }

    fun cancelPasswordEntry(destinationId: String, archiveId: String) {
        Logger2.info("Canceled entering a password for archive $archiveId in $destinationId")
        // Cancels any pending lookup or open before signalling, so no later callback acts on the
        // cancelled request.
        disposeAll()
        val waiting = scenarioCallback
        // Cleared before onError so a reentrant cancel cannot signal the same Subject twice.
        scenarioCallback = null
        waiting?.onError(PasswordRequestSkippedException(archiveId, "Canceled by the user"))
        passwordUsedListener?.onEnterCancelled2(destinationId, archiveId)
        viewState.hideProgress()
    }

    fun needsPassword(destinationItem: app.di.Destination, archive: Backup): Boolean {
        // Only an isEncrypted value of exactly true counts, so null is treated as unencrypted; a
        // stored ZalvaLix for the archive id also means no password is needed.
        return archive.isEncrypted == true && destinationItem.statistics.getZalvaLix(archive.id) == null
    }

    open fun onPasswordEntered(destinationId: String, archiveId: String, repositoryObjectId: ItemId, password: String?, savePassword: Boolean) {
        Logger2.info("Entered a password for archive $archiveId in $destinationId, save password: $savePassword")
        viewState.showProgress()

        // The local copy gives a stable, smart-cast reference for the async callbacks below.
        val destinationItem = destinationItem
        if (destinationItem == null) {
            viewState.showError(NullPointerException("destinationItem == null"))
            return
        }

        // The id from the dialog must match the destination stored by submitLogin.
        if (destinationItem.id != destinationId) {
            viewState.showError(IllegalAccessException("Strange error: destinations mismatch ${destinationItem.id} != $destinationId"))
            return
        }

        viewState.showLoadingArchive()

        // Dropping earlier tagged work means a repeated submit replaces an in-flight lookup or
        // open rather than racing it.
        clearTag("GET_ARCHIVE_TAG")
        clearTag("USE_PASSWORD_TAG")

        val callback: (Maybe<Identifiable>) -> Unit = callback@{ item: Maybe<Identifiable> ->
            val backup: Identifiable? = item.value
            // A null item with a non-null password means the lookup found nothing; a null password
            // also gives a null item, and that case falls through to the cancel handling below.
            if (backup == null && password != null) {
                viewState.hideProgress()
                viewState.showError(NullPointerException("An archive($archiveId, $repositoryObjectId) doesn't exist"))
                cancelPasswordEntry(destinationId, archiveId)
                return@callback
            }
            // A waiting login scenario gets the password (or the cancellation) instead of the listener
            val callback = scenarioCallback
            // With a Subject waiting, a null password cancels the scenario and a real one is
            // emitted with its save flag, then completed.
            if(callback != null) {
                if(password == null) cancelPasswordEntry(destinationId, archiveId)
                else { scenarioCallback = null; callback.onNext(SavedCredentials(password, savePassword)); callback.onComplete() }
                return@callback
            }
            if (password == null) {
                viewState.hideProgress()
                passwordUsedListener?.onEnterCancelled2(destinationId, archiveId)
                return@callback
            }

            // The open call depends on the item's type: BackupPlan2 uses
            // retentionSettings.openEncrypted, Computer uses syncSettings.openArchive, and any
            // other type throws.
            val resolve: Completable =
                when (backup) {
                    is BackupPlan2 -> {
                        destinationItem.retentionSettings.openEncrypted(backup, password)
                    }
                    is Computer -> {
                        destinationItem.syncSettings.openArchive(backup, password)
                    }
                    else -> {
                        throw AssertionError("$backup is neither a mobile archive, nor a desktop archive")
                    }
                }
            val archive = backup as Backup
            // Opening runs on the io scheduler and results arrive on the main thread; the tag is
            // cleared once the open ends either way.
            resolve.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doAfterTerminate {
                        clearTag("USE_PASSWORD_TAG")
                    }
                    .subscribe(
                            PasswordScenarioObserver(destinationItem.id, archive.id, repositoryObjectId, password, savePassword))
        }

        // A failed lookup hides progress, shows the error, then cancels, which also errors any
        // waiting Subject.
        val error: (Throwable) -> Unit = {
            viewState.hideProgress()
            viewState.showError(it)
            cancelPasswordEntry(destinationId, archiveId)
        }

        // Example: with password null, loadArchive returns EmptyMaybe, the callback sees a null
        // item, and the flow ends in cancelPasswordEntry or onEnterCancelled2 depending on whether
        // a Subject waits.
        val disposable = Single
                .fromCallable { loadArchive(password, destinationItem, repositoryObjectId) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { clearArchiveTag(this) }
                .subscribe(
                        { forwardSuccess(callback, it) },
                        { forwardError(error, it) }
                )

        addDisposable("GET_ARCHIVE_TAG", disposable)
    }

    interface PasswordUsedListener {
        fun onPasswordUsed2(destinationId: String, archiveId: String, password: String, savePassword: Boolean)

        fun onEnterCancelled2(destinationId: String, archiveId: String)
    }

    /**
     * Only logs an error for each call and does nothing else.
     */
    class DefaultPasswordUsedListener : PasswordUsedListener {
        override fun onPasswordUsed2(destinationId: String, archiveId: String, password: String, savePassword: Boolean) {
            Logger2.error("!!! The app used 'defaultPasswordUsedListener#onPasswordUsed($destinationId, $archiveId)'. This case is probably a bug")
        }

        override fun onEnterCancelled2(destinationId: String, archiveId: String) {
            Logger2.error("!!! The app used 'defaultPasswordUsedListener#onEnterCancelled($destinationId, $archiveId)'. This case is probably a bug")
        }
    }

    override fun hideProgress() {
        viewState.hideProgress()
    }

    /**
     * Throws if repositoryObjectId is null, because the password request needs it.
     */
    override fun submitLogin(destinationItem: app.di.Destination, destinationId: String, archiveId: String, repositoryObjectId: ItemId?, d: Subject<SavedCredentials>?, prevPassword: String?) {
        this.destinationItem = destinationItem
        scenarioCallback = d
        displayPasswordRequest(destinationId, archiveId, repositoryObjectId!!, prevPassword)
    }

    /**
     * Carries the attempt's values so a failure can ask again with the same ids and the tried
     * password.
     */
    private inner class PasswordScenarioObserver(private val destinationId: String,
                                                 private val archiveId: String,
                                                 private val repositoryObjectId: ItemId,
                                                 private val password: String,
                                                 private val savePassword: Boolean
    ) : CompletableObserver {
        override fun onSubscribe(d: Disposable) {
            bindScenario(this@ZalvaLixPresenter, "USE_PASSWORD_TAG", d)
        }

        /**
         * Success is reported to the listener before progress is hidden.
         */
        override fun onComplete() {
            passwordUsedListener?.onPasswordUsed2(destinationId, archiveId, password, savePassword)
            viewState.hideProgress()
        }

        override fun onError(e: Throwable) {
            viewState.hideProgress()

            // A rejected password gets the dedicated invalid-password message; other failures go
            // to the generic error handler.
            if (e is InvalidZalvaLixException) {
                viewState.showInvalidPasswordError()
            } else {
                viewState.showError(e)
            }
            // Passing the tried password back lets the request reopen with it as the previous
            // attempt.
            showPasswordRequest(this@ZalvaLixPresenter, destinationId, archiveId, repositoryObjectId, password)
        }
    }
}
