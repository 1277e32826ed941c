/*
 * Runs the main screen. It watches the destination list to pick a start route (migration,
 * onboarding, the Backups tab or no change) and passes that route to elScenario. It also handles
 * bottom-menu tab choices and restore file picks. Restore progress comes in through
 * restoreObserver, which unbindDestinationsForRestore adds to each destination's encryptionKey
 * registry and bindDestinationsForRestore removes. Each update sets restoreState and pushes the
 * dashboard into progressPublishSubject, which calls process on the main thread at most once per
 * 250 ms to map restoreState onto the view.
 */
package com.ralrorel.mobile.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.domain.exception.RestoreException
import app.backup.dashboard.BackupDashboard
import app.backup.dashboard.ProgressData
import app.di.Destination
import logging.Logger2
import app.settingsdb.LegacyDataMigrator
import app.backups.flow.MainNavigator
import app.notification.NotificationPresenter
import app.backup.model2.ObserverRegistry as ObservableModel
import app.backup.model2.BackupInfoMessage.ErrorAction
import app.backup.model2.Observer
import app.archive.BackupSettings
import app.restore.RestoreParams
import app.restore.RestoreScreen
import app.selection.SelectableItem
import app.archive2.DestinationDiscovery
import app.restore.TaggedBaseView
import app.util.DefaultSmsHelper
import app.media2.listRoots
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class MainActivityPresenter : TaggedBaseView<RestoreScreen, MainNavigator>(), ObserverRegistry.StateObserver {

    /**
     * Kotlin runs initializers in declaration order, so this block runs before the properties
     * below are set up; injection fills settings and notificationsInteractor here.
     */
    init {
        screenName = "TheMainActivityPresenter"
        App.appComponent.inject(this)
        ObserverRegistry.addObserver(this)
    }

    @Inject
    lateinit var settings: BackupSettings
    @Inject
    lateinit var notificationsInteractor: NotificationPresenter

    /**
     * The monitor that process reads. While it is null, process clears progress and finishes the
     * screen.
     */
    private var restoreState: BackupDashboard.ProcessMonitor? = null
    /**
     * The BehaviorSubject keeps only the latest dashboard, and sample emits at most the newest
     * item per 250 ms window. Five updates within 100 ms therefore cause one process call, with
     * the newest dashboard and the current restoreState.
     */
    private val progressPublishSubject: BehaviorSubject<BackupDashboard> = BehaviorSubject.create<BackupDashboard>().apply {
        sample(250L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ process(it) }, { Logger2.error("ProgressPublish $it") })
    }

    private val restoreObserver = object : Observer {
        override fun getObserverTag(): String = "watchRestoreObserver"

        // Two payload shapes are handled: a list, where only its newest monitor counts and only if
        // it is a restore, and anything else, where the dashboard's last two processes decide.
        override fun update(r: ObservableModel, o: Any?) {
            // The cast assumes every registry this observer joins is a BackupDashboard; any other
            // registry throws ClassCastException here.
            val restoreResult = r as BackupDashboard
            if (o is List<*>) {
                // The nullable cast lets an empty list produce null instead of throwing.
                val it = o.lastOrNull() as BackupDashboard.ProcessMonitor?
                if (it != null && it.processType == BackupDashboard.ProcessType.RESTORE) {
                    restoreState = it
                    progressPublishSubject.onNext(restoreResult)
                }
                // A list whose newest monitor is not a restore publishes nothing and leaves
                // restoreState unchanged.
                return
            } else {
                // With fewer than two processes, restoreState keeps its old value, but the
                // dashboard is still published below. If processes is [RESTORE in ERROR, IDLE],
                // the second branch keeps the failed restore so process still shows its error. If
                // it is [BACKUP, IDLE], the third branch picks the idle monitor.
                if (restoreResult.processes.size > 1) {
                    val last = restoreResult.processes[restoreResult.processes.size - 1]
                    val nextToLast = restoreResult.processes[restoreResult.processes.size - 2]
                    if (last.processType == BackupDashboard.ProcessType.RESTORE) {
                        restoreState = last
                    } else if (last.processType == BackupDashboard.ProcessType.IDLE
                        && nextToLast.processType == BackupDashboard.ProcessType.RESTORE
                        && nextToLast.processState == BackupDashboard.ProcessState.ERROR) {
                        restoreState = nextToLast
                    } else if (last.processType == BackupDashboard.ProcessType.IDLE) {
                        // process then acts on whatever state this idle monitor carries. A last
                        // process that is neither RESTORE nor IDLE leaves restoreState unchanged.
                        restoreState = last
                    }
                }
            }

            progressPublishSubject.onNext(restoreResult)
        }

        override fun dispose() {
            Logger2.info("${getObserverTag()} onDelete")
        }

    }

    override fun onChanged(recreate: Boolean) {
        // A view recreated for a configuration change skips the resume hook.
        if (recreate) return
        elScenario.onResumeHook()
    }

    override fun onFlushed(recreate: Boolean) {
    }

    /** The restore cancel button: pending restores are dropped and the running one stopped. */
    fun onRestoreCancel() = elScenario.cancelRestore()

    /** A tab shown again with refresh reloads its root screen's list. */
    fun processWithRootFragment(refresh: Boolean, rootFragment: RootScreen?) {
        val screen = rootFragment?.screen
        // Only list screens reload; a null root, or a root holding another kind of screen, is
        // ignored.
        if (refresh && screen is AbsListFragment<*, *, *, *>) {
            screen.loadData(true)
        }
    }

    fun cancelNotifications() = notificationsInteractor.cancelNotifications()

    fun refreshView() = elScenario.cancelRestore()

    fun showWelcomeScreen() = ObserverRegistry.notifyChanged()

    fun hideWelcomeScreen() = ObserverRegistry.flushPending()

    fun resetView() = viewState.performFloatingButtonAction()

    private fun loadDestinations(): io.reactivex.Single<List<Destination>> =
        io.reactivex.Single.fromCallable(Callable<List<Destination>> { filterDestinations() }).subscribeOn(destinationManager.scheduler)

    private fun filterDestinations(): MutableList<Destination> {
        val destinationList = destinationManager.getDestinations()
        val filtered = mutableListOf<Destination>()
        destinationList.forEach {
            // A destination is kept if either flag holds. A disabled but valid destination stays
            // in the list; one that is neither enabled nor valid is dropped.
            if (it.isEnabled || it.isValid) {
                filtered.add(it)
            }
        }

        return filtered
    }

    private fun process(ro: BackupDashboard) {
        if (restoreState != null) {
            Logger2.info("watchRestoreObserver update: $restoreState")
            // START shows an empty ProgressData, PROGRESS shows the aggregate of lastProgress
            // (null if there is no progress yet), and FINISH and any unlisted state clear the
            // progress.
            when (restoreState!!.processState) {
                BackupDashboard.ProcessState.START -> viewState.updateProgress(ProgressData())
                BackupDashboard.ProcessState.FINISH -> viewState.updateProgress(null)
                BackupDashboard.ProcessState.PROGRESS -> viewState.updateProgress(restoreState!!.lastProgress?.aggregate())
                BackupDashboard.ProcessState.NON_FATAL_ERROR -> {
                    // If no error was recorded, a generic exception stands in, so an error is
                    // still reported.
                    val e = restoreState!!.lastProgress?.error ?: java.lang.Exception("Restore error")
                    // A CancelException means the user stopped the restore, so no error is shown.
                    if (e !is CancelException) {
                        viewState.showError(RestoreException(cause = e))
                    }
                }
                // Fatal errors clear progress; the error stays shown until dismissed.
                BackupDashboard.ProcessState.ERROR -> {
                    viewState.updateProgress(null)
                    val e = restoreState!!.lastProgress?.error ?: java.lang.Exception("Restore error")
                    if (e !is CancelException) {
                        viewState.showError(RestoreException(cause = e), ErrorAction(false))
                    }
                }
                else -> viewState.updateProgress(null)
            }
        } else {
            // With no tracked restore, the progress is cleared and the screen closes.
            viewState.updateProgress(null)
            viewState.finishScreen()
        }
    }

    private fun watchDestinations(context: Context, isFirstStart: Boolean) {
        // This early return keeps a single destinations subscription while the tag holds one.
        if (hasTag(WATCH_DESTINATIONS_TAG)) return
        // The onboarding's continue locks the changes for the screen it has routed (Backups tab or log-in); a watch
        // that starts afresh (a main screen opened again, or restartWatching) routes anew, so that lock ends here.
        if (isFirstStart) destinationManager.setLocked("ContinueButton", false)

        // only the first emission after start counts as a first start
        var firstStart = isFirstStart

        // The map runs on destinationManager.scheduler for each emission. firstStart is captured
        // and cleared inside it, so later emissions yield BACKUPS only if they come first.
        val watchDestinations = destinationManager.observeDestinations()
            .map<Triple<MainNavigator.StartType, DestinationDiscovery.DiscoveryStatus?, Destination?>>({ destinationList ->
                destinationList.forEach {
                    try {
                        // Reading isEnabled is only a probe. If it throws, the sign-out blocks
                        // this scheduler thread until it completes, and then the error is
                        // rethrown. RxJava then ends the watch and delivers the error to
                        // viewState.showError.
                        it.isEnabled
                    } catch (e: Throwable) {
                        Logger2.error("Cannot obtain data about signed in state of $it. Sign out from this destination.")
                        getSignOutCompletable(it.id, true).blockingAwait()
                        throw e
                    }
                }

                // These three counts feed only the log line below.
                val path1 = destinationList.filter { it.shouldMigrate(true) }
                val size1 = path1.size
                val path3 = destinationList.filter { it.isValid || it.isEnabled }
                val size3 = path3.size
                val path2 = destinationList.filter { it.isValid }
                val size2 = path2.size
                Logger2.info("Main checking: full destinationList size: ${destinationList.size}, filtered by active size: $size1 where logged in & migrating count: $size3 only migrating count: $size2")

                val accountId = settings.accountId
                val currentVersionCode = 1643
                val storedVersionCode = settings.retryCount
                Logger2.info("currentVersionCode: $currentVersionCode storedVersionCode: $storedVersionCode")

                // A lock returns NO_CHANGE before any setting is written and before firstStart is
                // cleared. The first emission after the lock is lifted therefore still counts as
                // the first start.
                if (destinationManager.isLockedDestinationsChanges()) {
                    Logger2.warn("Ignore destinations changes...")
                    return@map Triple(MainNavigator.StartType.NO_CHANGE, null, null)
                }

                // Only a stored value of -1 sets isOffline and isDeleted. Migration is then needed
                // only if LegacyDataMigrator finds a settings database; any other stored value
                // means no migration.
                val whatToDo = if (storedVersionCode == -1) {
                    settings.isOffline = true
                    settings.isDeleted = true
                    LegacyDataMigrator.hasSettingsDatabase(context)
                } else {
                    false
                }

                val onboarding = settings.isAutoBackupEnabled()
                if (onboarding) {
                    settings.setLocked(false)
                }

                // If either stored value differs, both are rewritten.
                if (storedVersionCode != currentVersionCode || accountId != "6.3.1.1643") {
                    settings.setPriority(currentVersionCode)
                    settings.setName("6.3.1.1643")
                }

                Logger2.info("firstStart: $firstStart, migrateNeeded: $whatToDo, showOnboarding: $onboarding")

                val wasFirstStart = firstStart
                firstStart = false

                // Migration takes priority over onboarding, which takes priority over a first
                // start. If whatToDo and onboarding are both true, the result is MIGRATION.
                return@map when {
                    whatToDo -> Triple(MainNavigator.StartType.MIGRATION, null, null)
                    onboarding -> Triple(MainNavigator.StartType.ONBOARDING, null, null)
                    (wasFirstStart) -> Triple(MainNavigator.StartType.BACKUPS, null, null)
                    else -> Triple(MainNavigator.StartType.NO_CHANGE, null, null)
                }
            })
            .subscribeOn(destinationManager.scheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ elScenario.onDestinationsChanged(it) }, { viewState.showError(it) })
        // The disposable is stored under the tag so that destroyView and restartWatching can end
        // it.
        addDisposable(WATCH_DESTINATIONS_TAG, watchDestinations)
    }

    fun onCreateWatch(cx: Context, bundle: Bundle?) {
        // A null bundle means a fresh creation rather than a restore from saved state, so it
        // counts as a first start.
        watchDestinations(cx, bundle == null)
    }

    fun onMenuItemSelected(item: MenuItem, curFrame: Int): Boolean {
        when (item.itemId) {
            R.id.action_backups -> {
                // curFrame 0, 1 and 2 are the Backups, Files and Settings frames. Choosing the
                // current tab consumes the event without logging or switching, and unknown ids
                // return false.
                if (curFrame == 0) return true
                App.analytics.logEvent("tab_backups")
                elScenario.switchToBackups(false)
            }
            R.id.action_files -> {
                if (curFrame == 1) return true
                App.analytics.logEvent("tab_browse")
                elScenario.switchToFiles(false)
            }
            R.id.action_settings -> {
                if (curFrame == 2) return true
                App.analytics.logEvent("tab_settings")
                elScenario.switchToAccount(false)
            }
            else -> return false
        }

        return true
    }

    fun startDefaultRestore() = viewState.showParams(RestoreParams(false))

    fun onBackupsClick(v: View) {
        viewState.onCancelled()
    }

    fun onFilesClick(v: View) {
        viewState.hideProgress()
    }

    fun onSettingsClick(v: View) {
        viewState.showProgress()
    }

    fun handleExternalRestore(data: Intent, restoreParams: RestoreParams) {
        // The not-null assertion throws if the intent carries no URI.
        val restoreFile = data.data!!
        val authority = restoreFile.host
        // A URI from the external storage documents provider is saved and its permission kept, and
        // the params are applied directly. Any other URI clears archiveName and hands the intent
        // to startRestore.
        if ("com.android.externalstorage.documents" == authority) {
            settingsInteractor.archiveName = restoreFile.toString()
            viewState.saveUriPermission(data)
            restoreParams.ignoreSdCardAccess = true
            restoreParams.useLastPathToDownload = true
            // The folder is chosen: the restore goes on without asking again.
            restoreParams.ignoreSelectPathForAnotherBackup = true
            viewState.applyParams(restoreParams)
        } else {
            settingsInteractor.archiveName = null
            viewState.startRestore(data, restoreParams)
        }
    }

    override fun destroyView(recreate: Boolean) {
        super.destroyView(recreate)
        // During recreation the watch keeps running; only a final destroy disposes it.
        if (!recreate) clearTag(WATCH_DESTINATIONS_TAG)
    }

    fun onRestoreDialogDismissed(cancelled: Boolean, fse: SelectableItem?) {
        if (fse != null && !cancelled) {
            // The item is marked only when the dialog was not cancelled and an item was given.
            fse.isSelected = true
        }
    }

    fun restartWatching(cx: Context) {
        // The old watch is cleared and the stack emptied before a new watch starts with
        // isFirstStart true, which unlocks changes and routes again.
        clearTag(WATCH_DESTINATIONS_TAG)
        elScenario.clearStack()
        watchDestinations(cx, true)
    }

    fun showStoragePermissionHint(activity: Activity) = DefaultSmsHelper.restoreDefaultSmsApp(activity, settingsInteractor)

    fun onRestoreFileSelected(cx: Context, data: Intent, restoreParams: RestoreParams) {
        val restoreFile = data.data!!
        val storageRoots = listRoots(cx)
        // Primary storage is skipped. A URI path ending in "/ABCD-1234:" has the file name
        // "ABCD-1234:", which matches a non-primary root whose directory is named ABCD-1234.
        val isExternalFile = storageRoots.filterNot { it.isPrimary }.firstOrNull {
            val tmpFile = File(restoreFile.path!!)
            tmpFile.name == "${it.directory.name}:"
        }

        if (isExternalFile != null) {
            settingsInteractor.password = restoreFile.toString()
            viewState.saveUriPermission(data)
            viewState.applyParams(restoreParams)
        } else {
            settingsInteractor.password = null
            viewState.showSdCardAccessWrong(restoreParams)
        }
    }

    fun bindDestinationsForRestore() {
        loadDestinations().subscribe({ destinationList ->
            destinationList.forEach {
                // Each destination's encryptionKey registry stops sending updates to
                // restoreObserver.
                it.encryptionKey.removeObserver(restoreObserver)
            }
        }, {
            Logger2.error("onUnWatchRestoreError: $it")
        })
    }

    fun unbindDestinationsForRestore() {
        loadDestinations().subscribe({ destinations ->
            if (destinations.isEmpty()) {
                // This callback runs on destinationManager.scheduler, so finishScreen is posted to
                // the main thread.
                AndroidSchedulers.mainThread().scheduleDirect { viewState.finishScreen() }
                return@subscribe
            }

            destinations.forEach { singleDest ->
                if (singleDest.encryptionKey.tryAddObserver(restoreObserver)) {
                    singleDest.encryptionKey.changeAndNotify()
                }
            }
        }, {
            Logger2.error("onWatchRestoreError: $it")
        })
    }

    companion object {
        private const val WATCH_DESTINATIONS_TAG = "WATCH_DESTINATIONS_TAG"
    }
}
