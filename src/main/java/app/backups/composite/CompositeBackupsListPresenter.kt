package app.backups.composite

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import app.archive.BackupInfo
import app.backup.dashboard.BackupDashboard
import app.backup.model2.ObserverRegistry
import app.backup.model2.Observer
import app.backup.model2.toMaybe
import app.backup.model2.logSingleAction
import app.backup.model3.Device
import app.backup3.ContinuousBackupToggle
import app.backups.flow.BackupFlowPresenter
import app.backups.permissions.PermissionsCheckInteractor
import battery.BatteryOptimizationInteractor
import app.di.Destination
import app.di.DestinationType
import permissions.hibernation.PermAutoResetAppHibernationInteractor
import logging.Logger2
import t2.MigrationV2LocalInteractor
import app.model.ResourceKind
import app.notification.NotificationPresenter
import app.operation2.TimeInterval
import app.login2.SavedCredentials
import app.restore.TaggedBaseView
import app.sync2.DestinationSync
import app.ui.list.LoadState
import app.zalvalix.ZalvaLixPresenter
import app.util.areListsEqual
import app.views.ReturnTarget

import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.ArchiveIsLockedException
import com.ralrorel.mobile.domain.exception.BackupException
import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.domain.exception.NoSuitableConnectionException
import com.ralrorel.mobile.domain.exception.NotFoundException
import com.ralrorel.mobile.domain.exception.PasswordRequestSkippedException
import com.ralrorel.mobile.service.MigrationService
import com.ralrorel.mobile.ui.TheMainActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.reactivestreams.Publisher
import io.reactivex.subjects.Subject
import com.tbruyelle.rxpermissions2.RxPermissions

class CompositeBackupsListPresenter : TaggedBaseView<DestinationsView, BackupFlowPresenter>() {

    companion object {
        private const val presenterTag = "CompositeBackupsListPresenter"
        private const val observeJobsTag = "OBSERVE_JOBS_TAG"
        private const val observeBackupInfoTag = "OBSERVE_BACKUP_INFO_TAG"
        private const val updateArchivesTag = "UPDATE_ARCHIVES_TAG"
        private const val cancelTaskTag = "CANCEL_TASK_TAG"
        private const val reconnectTagPrefix = "RECONNECT_TAG_"
        private const val requestPasswordTag = "REQUEST_PASSWORD_TAG"
        private const val setUpTag = "SET_UP_TAG"
        private const val checkBackupStateTag = "CHECK_BACKUP_STATE_TAG"

        /**
         * Public aliases for private constants, so callers can dispose the cancel task or refer to
         * this presenter by tag.
         */
        val removeTagName: String
            get() = cancelTaskTag
        val presenterName: String
            get() = presenterTag
    }

    @Inject
    lateinit var noSuitableConnectionQuickFix: ConnectionChecker
    @Inject
    lateinit var batteryOptimizationInteractor: BatteryOptimizationInteractor
    @Inject
    lateinit var permAutoResetAppHibernationInteractor: PermAutoResetAppHibernationInteractor
    @Inject
    @get:JvmName("getInjectedContext") // Fragment has its own getContext()
    lateinit var context: Context
    @Inject
    lateinit var permissionsCheckInteractor: PermissionsCheckInteractor
    @Inject
    lateinit var continuousBackupInteractor: ContinuousBackupToggle
    @Inject
    lateinit var notificationPresenter: NotificationPresenter
    @Inject
    lateinit var migrationV2LocalInteractor: MigrationV2LocalInteractor
    @Inject
    lateinit var backupScheduler: DestinationSync

    lateinit var backup: DestinationItem

    private var batteryDialogShown = false
    private var batteryOptimizationHandled = false

    init {
        screenName = presenterTag
        // The tag is set and fields injected at construction, before any @Inject field is read.
        App.appComponent.inject(this)
    }

    @Volatile
    private var compositeBackupsListItems: List<DestinationItem> = emptyList()

    private fun checkBackupState(destinationId: String, actionType: TimeInterval, pauseSheet: PauseBottomSheetDialogFragment?) {
        val tag = checkBackupStateTag
        val disposable = Single.fromCallable {
            isBackupAbsent(destinationId)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { backupAbsent ->
                pauseSheet?.dismiss()
                // With no recorded backup the view explains that instead of cancelling. The pause
                // sheet is dismissed in both cases.
                if (backupAbsent) {
                    viewState.showBackupAbsent(actionType, destinationId)
                } else {
                    cancelBackup(actionType, destinationId)
                }
            }
        addDisposable(tag, disposable)
    }

    private fun isBackupAbsent(backupItemId: String): Boolean {
        // A last-backup timestamp of -1 is treated as no backup recorded.
        return destinationManager.getDestinationById(backupItemId).destinationInfo.getBackupInfo().backupId == -1L
    }

    private fun cancelReconnects() {
        // After a new list is shown, each card whose reconnect tag is still active is put back
        // into progress.
        for (destinationId in getTagSuffixes(reconnectTagPrefix)) {
            viewState.setCardInProgress(destinationId, true)
        }
    }

    private fun stopBackups() {
        viewState.onAutoResetChecked()
    }

    private fun onStartedEmpty() {
    }

    private fun onSetUpClick(destination: Destination?) {
        Logger2.info("onSetUpClick($destination)")
        App.analytics.logEvent("set_up_backup")
        // A null type, which includes a null destination, starts the first-time set-up. Only CLOUD
        // and LOCAL open backup set-up, and other types are ignored.
        when (destination?.type) {
            null -> letsGoClick()
            DestinationType.CLOUD,
            DestinationType.LOCAL -> scenario.onBackupCardEditSettingsClick2(destination!!.id, destination.name)
            else -> {
            }
        }
    }

    private fun reconnect(destinationId: String, fromBackupCard: Boolean) {
        // The tag is per destination: different destinations can reconnect in parallel, but a
        // second reconnect for the same one is ignored.
        val reconnectTag = reconnectTagPrefix + destinationId
        if (hasTag(reconnectTag)) {
            Logger2.warn("Ignore 'reconnect' process because has active one")
            return
        }
        viewState.setCardInProgress(destinationId, true)
        val single = Single.fromCallable {
            val destination = destinationManager.getDestinationById(destinationId)
            Pair(destination, destination.certificates.getComputer(destination.path, true))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // The tag is freed and progress hidden on success, error and dispose alike, so a
                // later reconnect is not blocked.
                clearTag(reconnectTag)
                viewState.hideProgress(destinationId)
            }
            .logSingleAction("Reconnect to a server from the BackupCard")
        val disposable = single.subscribe({ pair ->
            pair.first.encryptionKey.reset()
        }) { throwable ->
            val cause = throwable.cause
            // Only a RuntimeException whose cause is an HTTP 401 leads to the relogin prompt.
            // Every other failure, including a bare HttpResponseException, shows a generic error.
            if (throwable is RuntimeException
                && cause is HttpResponseException
                && cause.code == 401) {
                viewState.showRelogin(destinationId, fromBackupCard)
            } else {
                viewState.showError(throwable)
            }
        }
        addDisposable(reconnectTag, disposable)
    }

    private fun checkBatteryOptimization() {
        if (batteryOptimizationInteractor.shouldRequest()) {
            // Called on every list emission. The dialog is shown at most once per presenter, and
            // later flow continues through the dialog callbacks.
            if (!batteryDialogShown) {
                batteryDialogShown = true
                viewState.showBatteryOptimizationDialog()
            }
        } else {
            onBatteryOptimizationHandled()
        }
    }

    private fun requestZalvaLix(destinationItem: Destination, resultSubject: Subject<SavedCredentials>?) {
        Logger2.info("requestZalvaLix, destinationItem: $destinationItem")
        val tag = requestPasswordTag
        // One fixed tag means only one password lookup runs at a time across all destinations. A
        // click on another card meanwhile is ignored.
        if (hasTag(tag)) {
            Logger2.debug("Ignore 'requestZalvaLix' process because has active one")
            return
        }
        viewState.showProgress(destinationItem.id)
        val single = Single.fromCallable {
            // The result is wrapped because an RxJava Single cannot emit null. A missing archive
            // is reported as NotFoundException below.
            destinationItem.certificates.getComputer(destinationItem.path, false).toMaybe()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                clearTag(requestPasswordTag)
                viewState.hideProgress(destinationItem.id)
            }
            .logSingleAction("Request an Archive Password from the BackupCard")
        val disposable = single.subscribe({ optional ->
            val archive = optional.value
            if (archive == null) {
                viewState.showError(NotFoundException("No mobile archive found"))
            } else {
                destinationItem.archiveOptions?.submitLogin(
                    destinationItem, destinationItem.id, archive.id, archive.itemId, resultSubject, null
                )
            }
        }) { throwable ->
            viewState.showError(throwable)
        }
        addDisposable(tag, disposable)
    }

    private fun hasLoggedInDestination(): Boolean {
        var hasLoggedInDestination = false
        for (destinationItem in destinationManager.getDestinations()) {
            // Plain `or` does not short-circuit, so isLoggedIn is called on every destination. No
            // destinations gives false.
            hasLoggedInDestination = hasLoggedInDestination or destinationItem.isEnabled
        }
        return hasLoggedInDestination
    }

    private fun prepareArchiveSingle(destinationItem: DestinationItem, destinationId: String, archiveId: String, password: String?, saveZalvaLix: Boolean): Maybe<Device?> {
        return Maybe.fromCallable {
            if (saveZalvaLix) {
                // The placeholder item has no destination, so asking to save a password for it
                // fails with IllegalArgumentException.
                val destination = destinationItem.destinationItem ?: throw IllegalArgumentException("Attempting to save a password for a fake destination item")
                destination.statistics.putZalvaLixSync(archiveId, password)
            }
            // The refresh is awaited with blockingGet inside the callable, so it holds the io
            // thread until it completes.
            lastBackupInteractor.loadArchive(destinationId, true, true).blockingGet()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    private fun observeBackups() {
        val tag = observeBackupInfoTag
        if (hasTag(tag)) {
            Logger2.debug("Ignore 'observeBackups' process because has active one")
            viewState.hideLoading()
            return
        }
        if (!hasTag(tag)) {
            // startWith pushes an empty list first, so the placeholder card is shown before the
            // watcher's first emission. distinctUntilChanged compares with isSameAs, so an
            // unchanged list skips updateItems and its observer registration.
            val disposable = backupStateWatcher.getBackups()
                .map { backupInfos -> filterBackupInfos(backupInfos) }
                .startWith(emptyList<BackupInfo>())
                .distinctUntilChanged { list1, list2 -> areBackupListsEqual(list1, list2) }
                .map { backupInfos -> updateItems(backupInfos) }
                .subscribeOn(backupStateWatcher.statusFlow)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // The archive refresh and job observation start once for each subscription of
                    // this stream, not once for each emitted list.
                    updateArchives()
                    observeJobs()
                }
                .subscribe({ items ->
                    backup = items[0]
                    viewState.showItems(items)
                    viewState.hideLoading()
                    checkBatteryOptimization()
                    cancelReconnects()
                }) { throwable ->
                    viewState.hideLoading()
                    viewState.showError(throwable)
                }
            addDisposable(tag, disposable)
        }
    }

    private fun filterBackupInfos(backupInfos: List<BackupInfo>): List<BackupInfo> {
        val filteredList = ArrayList<BackupInfo>()
        for (backupInfo in backupInfos) {
            Logger2.info("filter $backupInfo")
            // && binds tighter than ||: an info is kept if it has a plan id and is enabled, or is
            // running, or its destination is configured.
            if (backupInfo.archiveId.isNotEmpty() && !backupInfo.disabled
                || !backupInfo.isFinished
                || destinationManager.getDestinationById(backupInfo.id).isValid) {
                filteredList.add(backupInfo)
            }
        }
        return filteredList
    }

    private fun areBackupListsEqual(list1: List<BackupInfo>, list2: List<BackupInfo>): Boolean {
        return list1.areListsEqual(list2) { info1, info2 -> info1.sameContent(info2) }
    }

    private fun updateItems(backupInfos: List<BackupInfo>): List<DestinationItem> {
        Logger2.verbose("update $backupInfos")
        // This runs before observeOn, so it is off the main thread. Every call registers a new
        // ChangeStateObserver on each listed destination's dashboard.
        val items = if (backupInfos.isNotEmpty()) {
            backupInfos.map { info ->
                val destination = destinationManager.getDestinationById(info.id)
                val observer = ChangeStateObserver(destination)
                destination.encryptionKey.addObserver(observer)
                DestinationItem(destination, info)
            }
        } else {
            listOf(DestinationItem(null, null))
        }
        compositeBackupsListItems = items
        return compositeBackupsListItems
    }

    private fun updateArchives(items: List<Destination>? = null) {
        val tag = updateArchivesTag
        // A call made while a refresh is running is dropped together with the destinations passed
        // to it.
        if (hasTag(tag)) {
            Logger2.debug("Ignore 'updateArchives' process because has active one")
            return
        }
        Logger2.info("updateArchives($items)")
        val disposable = Completable.fromCallable {
            // A null or empty argument means every destination.
            val source = if (items != null && items.isNotEmpty()) items else destinationManager.getDestinations()
            val acceptedItems = ArrayList<Destination>()
            for (destination in source) {
                // Only destinations that are available and whose last backup completed have their
                // mobile archive looked up.
                if (destination.shouldMigrate(true) && destination.destinationInfo.getBackupInfo().isArchiveCreated) {
                    acceptedItems.add(destination)
                }
            }
            for (destination in acceptedItems) {
                // A failing destination is logged and skipped, so the rest are still refreshed.
                try {
                    destination.certificates.getComputer(destination.path, true)
                } catch (e: Exception) {
                    Logger2.error("Update archive for destinationItem=$destination error: $e")
                }
            }
        }.doFinally {
            clearTag(updateArchivesTag)
        }.subscribeOn(Schedulers.io())
            .subscribe({
            }, { throwable ->
                Logger2.failure(throwable, "Update archives error")
            })
        addDisposable(tag, disposable)
    }

    private fun observeJobs() {
        val tag = observeJobsTag
        if (hasTag(tag)) {
            Logger2.debug("Ignore 'observeJobs' process because has active one")
            return
        }
        if (!hasTag(tag)) {
            val disposable = continuousBackupEngine.getUpdates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    viewState.onJobsChanged()
                }) { throwable ->
                    Logger2.error("observeJobs $throwable")
                }
            addDisposable(tag, disposable)
        }
    }

    /**
     * Returns false when a backup is already running or a start was refused. It returns true for
     * UNDEFINED, ERROR and MIGRATION, even though nothing is started for them.
     */
    private fun onBackupButtonClick(destinationId: String, process: BackupDashboard.ProcessMonitor): Boolean {
        Logger2.info("onBackupButtonClick, destinationId: $destinationId")
        var started = false
        when (process.processType) {
            BackupDashboard.ProcessType.HASHES,
            BackupDashboard.ProcessType.ANALYZE,
            BackupDashboard.ProcessType.BACKUP -> return started
            BackupDashboard.ProcessType.UNDEFINED -> {
                Logger2.error("In the UNDEFINED mode")
            }
            BackupDashboard.ProcessType.IDLE,
            BackupDashboard.ProcessType.RESTORE -> {
                if (noSuitableConnectionQuickFix.isMeteredConnection()) {
                    Logger2.info("No suitable connection.")
                    viewState.showNoSuitableConnection()
                } else {
                    Logger2.info("Start backup")
                    // Pending jobs only trigger the queued notice. The backup is started
                    // regardless.
                    if (backupScheduler.isDestinationReady(destinationId)) {
                        viewState.showBackupQueued()
                    }
                    scenario.startBackup(destinationId, null, false, false)
                    started = true
                }
                return started
            }
            BackupDashboard.ProcessType.ERROR -> {
                Logger2.info("Show info")
            }
            // In MIGRATION the click resumes the migration service instead of starting a backup.
            BackupDashboard.ProcessType.MIGRATION -> {
                MigrationService.resume()
            }
        }
        return true
    }

    private fun onBatteryOptimizationHandled() {
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            if (permAutoResetAppHibernationInteractor.shouldShowPermAutoResetAppHibernationExclusionDialog()) {
                // The auto-reset dialog is shown at most once per presenter. When auto-reset is
                // off, the flow goes straight to stopBackups.
                if (!batteryOptimizationHandled) {
                    batteryOptimizationHandled = true
                    viewState.showAutoResetDialog()
                }
            } else {
                stopBackups()
            }
        }
    }

    fun onBackupSettingsClick() {
        backup.destinationItem?.let { destinationItem ->
            scenario.openBackupDetailsWithDestination(destinationItem.id, destinationItem.name ?: "")
        }
    }

    fun onStopClick(destinationId: String, pauseSheet: PauseBottomSheetDialogFragment?) {
        checkBackupState(destinationId, TimeInterval.STOP, pauseSheet)
    }

    fun onPauseCancelClick(pauseBottomSheetDialogFragment: PauseBottomSheetDialogFragment) {
        pauseBottomSheetDialogFragment.dismiss()
    }

    fun onLongPauseClick(destinationId: String, pauseSheet: PauseBottomSheetDialogFragment?) {
        checkBackupState(destinationId, TimeInterval.LONG, pauseSheet)
    }

    fun onShortPauseClick(destinationId: String, pauseSheet: PauseBottomSheetDialogFragment?) {
        checkBackupState(destinationId, TimeInterval.SHORT, pauseSheet)
    }

    fun continueWithRxPermissions(rxPermissions: RxPermissions) {
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            // No permission request is made when the current backup's destination needs none.
            if (!permissionsCheckInteractor.isAtLeastOnePermissionBlocked(backup.destinationItem)) {
                return@launch
            }
            // Needing permissions but getting no plan resources is treated as an error and throws.
            val backupPlanResources = permissionsCheckInteractor.getBackupPlanResources(backup.destinationItem)
                ?: throw RuntimeException("Missing backupPlanResources")
            permissionsCheckInteractor.checkPermissions(
                backupPlanResources,
                rxPermissions,
                object : PermissionsCheckInteractor.PermissionsCheckListener {
                    override fun onPermissionsResolved(rxPermissions: RxPermissions, hasDataAccess: Boolean) {
                        onStartedEmpty()
                    }

                    override fun onPermissionsBlocked(resourceKinds: Set<ResourceKind>, statusCode: Int) {
                        viewState.showMissingPermissions()
                    }
                }
            )
        }
    }

    fun onAutoResetDialogDismissed() {
        stopBackups()
    }

    fun deleteArchiveAndPrompt(destinationItem: Destination) {
        val tag = "REMOVE_ARCHIVE_TAG"
        val destinationId = destinationItem.id
        val apiName = destinationItem.path
        // The steps run strictly in order: jobs are cancelled, then the archive is deleted, then
        // the last-backup record is cleared. A failure skips the remaining steps and shows the
        // error.
        val disposable = continuousBackupEngine.cancelBackup(destinationId)
            .andThen(archiveInteractor.removeArchive(destinationId, apiName))
            .andThen(backupPlanInteractor.deleteBackupInfo(destinationId, apiName))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                clearTag(tag)
            }
            .subscribe({
                viewState.showArchiveRemoved()
            }) { throwable ->
                viewState.showError(throwable)
            }
        addDisposable(tag, disposable)
    }

    fun onDestinationClick(destinationItemId: String) {
        Single.fromCallable {
            destinationManager.getDestinationById(destinationItemId)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ destinationItem ->
                scenario.onBackupCardReconnectIfUnauthorizedClick(destinationItem)
            }) { throwable ->
                viewState.showError(throwable)
            }
    }

    fun letsGoClick() {
        // A null id means progress that is not tied to a single card.
        viewState.showProgress(null)
        val tag = setUpTag
        val disposable = Single.fromCallable {
            hasLoggedInDestination()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                clearTag(setUpTag)
                viewState.hideProgress(null)
            }
            .subscribe({ isLoggedIn ->
                scenario.onLetsGoClick(isLoggedIn)
            }) { throwable ->
                Logger2.exception(throwable)
            }
        addDisposable(tag, disposable)
    }

    fun onEmptyStateAddClick() {
        scenario.onFabClick()
    }

    fun onAddBackupClick() {
        scenario.onFabClick()
    }

    fun onStorageSelectionClick() {
        scenario.onFabClick()
    }

    fun signOut(destinationId: String) {
        viewState.setCardInProgress(destinationId, true)
        val tag = "UNLINK_TAG"
        if (hasTag(tag)) {
            Logger2.warn("Ignore 'signOut' process because has active one")
            return
        }
        Logger2.info("signOut")
        val disposable = getSignOutCompletable(destinationId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                clearTag(tag)
                viewState.hideProgress(destinationId)
            }
            .subscribe({
            }) { throwable ->
                viewState.showError(throwable)
            }
        addDisposable(tag, disposable)
    }

    /** True when the list is empty or its first item is backed by a real destination. */
    fun isFirstItemReal(): Boolean {
        val firstItem = compositeBackupsListItems.firstOrNull() ?: return true
        return firstItem.destinationItem != null
    }

    override fun destroyView(isChangingConfigurations: Boolean) {
        if (!isChangingConfigurations) {
            // A configuration change keeps the one-shot operations (cancel, reconnects, archive
            // refresh, password lookup) running so they can finish. Only a real destroy disposes
            // them.
            clearTag(cancelTaskTag)
            clearTagPrefix(reconnectTagPrefix)
            clearTag(updateArchivesTag)
            clearTag(requestPasswordTag)
        }
        // The two observation streams are always disposed. observeBackups starts both again,
        // because observeJobs is launched from its doOnSubscribe.
        clearTag(observeJobsTag)
        clearTag(observeBackupInfoTag)
        super.destroyView(isChangingConfigurations)
    }

    fun onContinuousBackupDisableClick() {
        continuousBackupInteractor.setContinuousBackupEnabled(false)
        viewState.onContinuousBackupDisabled()
    }

    fun onScreenCreated(savedInstanceState: Bundle?) {
        observeBackups()
    }

    fun onBatteryOptimizationDialogClosed() {
        onBatteryOptimizationHandled()
    }

    fun onBatteryOptimizationSettingsReturned() {
        onBatteryOptimizationHandled()
    }

    fun onBatteryOptimizationSkipped() {
        onBatteryOptimizationHandled()
    }

    fun onButtonClick(compositeBackupsListItem: DestinationItem) {
        val destinationItem = compositeBackupsListItem.destinationItem
        // A null destination marks the placeholder card. A detected deprecated app takes priority
        // over set-up.
        if (destinationItem == null) {
            val deprecatedApp = migrationV2LocalInteractor.findMigrationSource()
            if (deprecatedApp != MigrationV2LocalInteractor.MigratedApp.NONE) {
                viewState.showDeprecatedAppDialog(deprecatedApp)
            } else {
                onSetUpClick(destinationItem)
            }
            return
        }
        val process = destinationItem.encryptionKey.currentProcess
        val backupCardState = compositeBackupsListItem.cardView?.backupCardState
        Logger2.info("onButtonClick($compositeBackupsListItem, process=$process, backupCardState=$backupCardState)")

        when (backupCardState) {
            LoadState.EMPTY -> {
                onSetUpClick(destinationItem)
                return
            }
            LoadState.ERROR_NO_DATA_SELECTED,
            LoadState.ERROR_NO_PERMISSIONS -> {
                scenario.onBackupCardEditSettingsClick2(destinationItem.id, destinationItem.name ?: "")
                destinationItem.encryptionKey.reset()
                return
            }
            LoadState.ERROR_DISCONNECT -> {
                when (destinationItem.type) {
                    DestinationType.CLOUD -> reconnect(destinationItem.id, false)
                    DestinationType.LOCAL -> viewState.showLocalDestinationDisconnected(destinationItem.id)
                    else -> {
                    }
                }
                return
            }
            // These four states clear the error without returning, so the click continues into the
            // process handling below and can still start a backup or open the pause dialog.
            LoadState.ERROR_NO_SUITABLE_CONNECTION -> {
                viewState.showNoSuitableConnection()
                destinationItem.encryptionKey.reset()
            }
            LoadState.ERROR_UNAUTHORIZED -> {
                viewState.showUnauthorizedInfo()
                destinationItem.encryptionKey.reset()
            }
            LoadState.ERROR_ACCOUNT_BLOCKED -> {
                viewState.showAccountBlocked(destinationItem.id)
                destinationItem.encryptionKey.reset()
            }
            LoadState.ERROR_ARCHIVE_IS_LOCKED_RECOVERABLE -> {
                viewState.showArchiveLocked(destinationItem.id)
                destinationItem.encryptionKey.reset()
            }
            LoadState.ERROR_NEED_PASSWORD -> {
                (getActivity() as TheMainActivity).zalvaLixPresenter.passwordUsedListener = (object : ZalvaLixPresenter.PasswordUsedListener {
                    @SuppressLint("CheckResult")
                    override fun onPasswordUsed2(destinationId: String, archiveId: String, password: String, savePassword: Boolean) {
                        Logger2.info("onPasswordUsed $destinationId, $archiveId, $savePassword")
                        prepareArchiveSingle(compositeBackupsListItem, destinationId, archiveId, password, savePassword).subscribe({
                            destinationItem.encryptionKey.reset()
                        }, { error ->
                            Logger2.error("onPasswordUsed $error")
                            destinationItem.encryptionKey.reset()
                        })
                        val passwordPresenter = (getActivity() as TheMainActivity).zalvaLixPresenter
                        passwordPresenter.passwordUsedListener = (getActivity() as TheMainActivity).zalvaLixPresenter.defaultPasswordListener
                    }

                    @SuppressLint("CheckResult")
                    override fun onEnterCancelled2(destinationId: String, archiveId: String) {
                        Logger2.info("onEnterCancelled $destinationId, $archiveId")
                        // A cancelled entry still saves, with a null password and saving forced
                        // on, and then refreshes before the password request is cancelled on the
                        // dashboard.
                        prepareArchiveSingle(compositeBackupsListItem, destinationId, archiveId, null, true).subscribe({
                            destinationItem.encryptionKey.reset()
                        }, { error ->
                            Logger2.error("onEnterCancelled $error")
                            destinationItem.encryptionKey.reset()
                        })
                        val passwordPresenter = (getActivity() as TheMainActivity).zalvaLixPresenter
                        passwordPresenter.passwordUsedListener = (getActivity() as TheMainActivity).zalvaLixPresenter.defaultPasswordListener
                    }
                })
                requestZalvaLix(destinationItem, null)
                return
            }
            LoadState.ERROR_WITH_OUT_INFO,
            LoadState.ERROR_WITH_INFO -> {
                viewState.showErrorInfo()
                destinationItem.encryptionKey.reset()
                return
            }
            LoadState.DEVICE_QUOTA_EXCEEDED -> {
                viewState.showDeviceQuotaExceeded()
                destinationItem.encryptionKey.reset()
                return
            }
            LoadState.STORAGE_QUOTA_EXCEEDED -> {
                viewState.showStorageQuotaExceeded(destinationItem.type == DestinationType.LOCAL)
                destinationItem.encryptionKey.reset()
                return
            }
            LoadState.ERROR_SERVER_ERROR -> {
                viewState.showServerError()
                destinationItem.encryptionKey.reset()
                return
            }
            else -> {
            }
        }

        when (process.processType) {
            BackupDashboard.ProcessType.HASHES,
            BackupDashboard.ProcessType.ANALYZE,
            BackupDashboard.ProcessType.BACKUP -> {
                // A running process in IDLE or FINISH state starts a new backup. START or PROGRESS
                // opens the pause dialog when pausing is available and otherwise stops the backup.
                // Other states do nothing.
                when (process.processState) {
                    BackupDashboard.ProcessState.IDLE,
                    BackupDashboard.ProcessState.FINISH -> {
                        App.analytics.logEvent("backups_card_back_up")
                        onBackupButtonClick(destinationItem.id, process)
                        return
                    }
                    BackupDashboard.ProcessState.START,
                    BackupDashboard.ProcessState.PROGRESS -> {
                        if (settingsInteractor.isPaused) {
                            App.analytics.logEvent("backups_card_pause")
                            viewState.showPauseDialog(compositeBackupsListItem)
                            return
                        }
                        App.analytics.logEvent("backups_card_stop")
                        onStopClick(destinationItem.id, null)
                        return
                    }
                    else -> return
                }
            }
            else -> {
                onBackupButtonClick(destinationItem.id, process)
            }
        }
    }

    fun onItemClick(compositeBackupsListItem: DestinationItem) {
        // The details screen opens only for a card that exists, is not EMPTY, is openable and is
        // not disabled.
        if (compositeBackupsListItem.cardView == null) return
        val view = compositeBackupsListItem.cardView!!
        if (view.backupCardState == LoadState.EMPTY) return
        val view1 = compositeBackupsListItem.cardView!!
        if (!view1.getActionableFlag()) return
        val view2 = compositeBackupsListItem.cardView!!
        if (view2.inDisabledState) return
        App.analytics.logEvent("backups_card_open")
        scenario.onDestinationItemClick(compositeBackupsListItem)
    }

    fun onAutoResetSettingsClosed() {
        stopBackups()
    }

    fun openDeprecatedAppSettings(detectedDeprecatedApp: MigrationV2LocalInteractor.MigratedApp) {
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
        // The system app-details settings page expects a "package" URI carrying the old app's
        // package id.
        val uri = Uri.fromParts("package", detectedDeprecatedApp.oldPackageId, null)
        intent.data = uri
        startActivity(intent)
    }

    fun onAddClick(): Boolean {
        val deprecatedApp = migrationV2LocalInteractor.findMigrationSource()
        if (deprecatedApp != MigrationV2LocalInteractor.MigratedApp.NONE) {
            viewState.showDeprecatedAppDialog(deprecatedApp)
        } else {
            scenario.onFabClick()
        }
        return true
    }

    fun onReconnectClick(destinationId: String) {
        reconnect(destinationId, true)
    }

    fun cancelBackup(pauseType: TimeInterval, destinationId: String) {
        Logger2.debug("cancelBackup $destinationId $pauseType")
        val completable = scenario.pauseBackup(pauseType, destinationId)
        // A null completable means this cancel type is unavailable. No progress is shown and no
        // tag is added.
        if (completable != null) {
            viewState.showProgress(destinationId)
            val tag = cancelTaskTag
            val disposable = completable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                Logger2.warn("Cancelled backup for id: $destinationId")
                clearTag(cancelTaskTag)
                viewState.hideProgress(destinationId)
                viewState.onBackupCancelled(destinationId)
            }) { throwable ->
                clearTag(removeTagName)
                viewState.hideProgress(destinationId)
                viewState.showError(throwable)
            }
            addDisposable(tag, disposable)
        } else {
            viewState.showCancelUnavailable(destinationId)
        }
    }

    fun onReloginClick(destinationId: String) {
        scenario.onReScanQrCodeClick(destinationId, ReturnTarget.FOR_RELOGIN)
    }

    fun onLongClick(context: Context, compositeBackupsListItem: DestinationItem) {
        Logger2.info("onLongClick($compositeBackupsListItem)")
    }

    inner class ChangeStateObserver(
        private val destinationItem: Destination,
        private val observerTag: String = "ChangeStateObserver"
    ) : Observer {
        override fun getObserverTag(): String = observerTag

        override fun update(o: ObserverRegistry, arg: Any?) {
            val backupDashboard = o as BackupDashboard
            val progress = backupDashboard.currentProcess
            val processType = progress.processType
            var exception: Throwable? = null
            // Only a BACKUP process has its result error inspected. Errors carried by other
            // process types are ignored here.
            if (processType == BackupDashboard.ProcessType.BACKUP) {
                exception = progress.lastProgress?.error
            }
            // Every process type except HASHES, ANALYZE and BACKUP is reported to the view as
            // idle.
            if (processType != BackupDashboard.ProcessType.HASHES &&
                processType != BackupDashboard.ProcessType.ANALYZE &&
                processType != BackupDashboard.ProcessType.BACKUP) {
                viewState.onProcessIdle()
            }
            if (exception is BackupException) {
                val cause = exception.cause
                // A non-recoverable locked archive is deleted through deleteArchiveAndPrompt, and
                // the cancel handling below is skipped for this update.
                if (cause is ArchiveIsLockedException && !cause.isRecoverable) {
                    Logger2.info("Received ArchiveIsLockedException that is not recoverable. Deleting broken backup and showing snackbar message.")
                    deleteArchiveAndPrompt(destinationItem)
                    return
                }
            }
            // A CancelException clears the dashboard error and refreshes only this destination's
            // archive. This does not happen when the exception is also a
            // NoSuitableConnectionException or a PasswordRequestSkippedException.
            if (exception !is NoSuitableConnectionException
                && exception is CancelException
                && exception !is PasswordRequestSkippedException) {
                backupDashboard.reset()
                updateArchives(listOf(destinationItem))
            }
        }

        override fun dispose() {
        }
    }
}
