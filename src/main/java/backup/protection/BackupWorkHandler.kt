/*
 * Runs one backup work pass on the calling thread. It picks destinations to back up or only
 * analyze, starts each backup, and waits until every one is skipped or reports back. It then
 * records success or failure and may post notifications. Cancellation calls from other threads go
 * through cancelBackup, which stores a global or per-destination cancellation kind, waits for the
 * pending backup completions and then answers a Messenger. The maps and sets below are guarded by
 * this object's monitor, while each run's failure map has its own lock because backup callbacks
 * write to it. cleanUpAfterWork clears this shared state only when OperationTracker reports
 * nothing running.
 */
package backup.protection

import android.content.Context
import android.os.Messenger
import app.archive2.BackupController
import app.archive2.DestinationSettingsState
import app.backup.control.BackupStatusController
import app.backup.control.CompletionHandler
import app.backups.permissions.PermissionsCheckInteractor
import app.di.Destination
import app.di.DestinationRepository
import app.notification.NotificationPresenter
import app.operation.ManualBackupParams
import app.operation.OperationTracker
import app.sync2.DestinationSync
import analysis.DestinationApi
import permissions.hibernation.PermAutoResetAppHibernationInteractor
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.domain.exception.NetworkException
import com.ralrorel.mobile.domain.exception.NoSuitableConnectionException
import logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class BackupWorkHandler(
    private val context: Context,
    private val destinationManager: DestinationRepository,
    private val settingsInteractor: DestinationSettingsState,
    private val analysisScheduler: DestinationApi,
    private val backupInteractor: BackupController,
    private val notificationsInteractor: NotificationPresenter,
    private val backupInfoMarker: BackupStatusController,
    private val backupScheduler: DestinationSync,
    private val permissionsCheckInteractor: PermissionsCheckInteractor,
    private val permAutoResetAppHibernationInteractor: PermAutoResetAppHibernationInteractor,
) {

    /**
     * Per-destination cancellation kinds, written only while OperationTracker is running; a MANUAL
     * entry replaces a WORK_STOP one but never the reverse.
     */
    private val destinationCancellations = mutableMapOf<String, CancellationType>()
    /**
     * Pending backup completions per destination id, added when a backup starts and removed in its
     * callback; cancelBackup waits on whatever is still here.
     */
    private val destinationCompletables = mutableMapOf<String, MutableSet<io.reactivex.Completable>>()
    /**
     * Cancellation that applies to every destination at once; getCancellationType merges it with
     * the per-destination entry.
     */
    private var currentCancellation: CancellationType? = null

    /**
     * Holds the ids of destinations started by a manual operation; isCancelled reads it, and
     * work-stop cancellation and scheduled-run marking leave these ids alone.
     */
    private val cancelledDestinationIds = mutableSetOf<String>()

    /**
     * Blocks until every backup of the pass has finished or been skipped and every analysis has
     * been awaited.
     */
    fun handleWork(params: ManualBackupParams) {
        Logger.debug("handleWork with data: [$params]")
        runOperation(params)
    }

    private fun runOperation(params: ManualBackupParams) {
        val (destinationsToBackup, destinationsToAnalyze) = getDestinations(params)
        Logger.info("Running the operation triggered by $params. Destinations to back up: $destinationsToBackup, destinations to analyze: $destinationsToAnalyze")
        if (params.manualOperation) {
            // Record the manual ids before starting, so a concurrent work-stop cancelBackup
            // excludes them from its item list.
            synchronized(this) { cancelledDestinationIds += destinationsToBackup.map { it.id } }
            Logger.info("For manual started operation must be reset cancellation flags")
            // Only per-destination entries are removed here; a global currentCancellation of
            // MANUAL still makes startBackups skip these destinations.
            destinationsToBackup.forEach {
                val cancellation = removeCancellationType(it.id)
                Logger.verbose("CancellationType for ${it.id} was $cancellation")
            }
        }
        val ids = destinationsToBackup.map { it.id }
        // Destinations whose backup is already in progress are not marked as started again;
        // analyze-only destinations are always marked, with the flag set to true.
        ids.filterNot { backupInteractor.isBackupInProgress(it) }.forEach { id ->
            backupInfoMarker.markInitialJobStarted(id, false)
        }
        destinationsToAnalyze.forEach {
            backupInfoMarker.markInitialJobStarted(it.id, true)
        }
        // Every destination counts as an intermittent failure until its backup reports back
        val failedItemIdsToFailureType = destinationsToBackup.associateTo(mutableMapOf()) { destination ->
            destination.id to ErrorKind.INTERMITTENT
        }
        // Marking has to come after this call returns, because the failure map is only final once
        // every callback has run and counted down the latch.
        runBackupsAndAnalyze(destinationsToBackup, params, failedItemIdsToFailureType, destinationsToAnalyze)
        markBackupAndAnalyze(
            destinationsToBackup,
            params.manualOperation,
            failedItemIdsToFailureType,
            destinationsToAnalyze
        )
    }

    private fun runBackupsAndAnalyze(
        destinationsToBackup: List<Destination>,
        params: ManualBackupParams,
        failedItemIdsToFailureType: MutableMap<String, ErrorKind>,
        destinationsToAnalyze: List<Destination>
    ) {
        // One count per destination to back up; with an empty list the latch starts at zero and
        // await returns at once.
        val latch = CountDownLatch(destinationsToBackup.size)
        startBackups(destinationsToBackup, params, latch, failedItemIdsToFailureType)
        // Analyses run on this thread while the backups proceed through their callbacks.
        analyzeDestinations(destinationsToAnalyze)
        // Blocks until each destination has been skipped or has had its backup callback run.
        latch.await()

        notifyBackupFinished(destinationsToBackup)
        notifyMissingPermissions(destinationsToBackup)
    }

    private fun analyzeDestinations(destinationsToAnalyze: List<Destination>) {
        Logger.debug("Analyze destinations: [$destinationsToAnalyze]")
        destinationsToAnalyze.forEach {
            // Each analysis is awaited in turn, and blockingAwait rethrows an analysis error,
            // which then propagates out of runBackupsAndAnalyze.
            analysisScheduler.getDestinationItem(it.id).blockingAwait()
            checkUnsyncedItems(it)
        }
    }

    private fun startBackups(
        destinationsToBackup: List<Destination>,
        params: ManualBackupParams,
        latch: CountDownLatch,
        failedItemIdsToFailureType: MutableMap<String, ErrorKind>
    ) {
        Logger.debug("Start backup with params: [$params] and destinations to back up: [$destinationsToBackup]")
        // The monitor is held for each destination's check and start, so a concurrent cancelBackup
        // either sees the new completion or has already set a cancellation that skips the start.
        destinationsToBackup.forEach { destination ->
            val password = if (params.manualOperation) {
                params.userPassword
            } else {
                // Scheduled runs take the password stored for the destination's path; it stays
                // null when nothing is stored.
                destination.statistics.getZalvaLix(destination.path)
                    ?.toCharArray()
            }
            synchronized(this) {
                val cancellationType = getCancellationType(destination.id)
                // MANUAL cancellation skips the backup in any run, while WORK_STOP only skips
                // scheduled runs. The latch is still counted down so that the await does not wait
                // for a skipped destination.
                if (cancellationType == CancellationType.MANUAL ||
                    (!params.manualOperation && cancellationType == CancellationType.WORK_STOP)
                ) {
                    Logger.warn("Skip backup: cancellationType for id=${destination.id} is $cancellationType")
                    latch.countDown()
                    return@forEach
                }

                // An AsyncSubject turned into a Completable that completes once the backup
                // callback fires. Several completions can be pending for one id, so they are kept
                // in a set.
                val completable: io.reactivex.subjects.AsyncSubject<Unit> = io.reactivex.subjects.AsyncSubject.create()
                val completion = completable.ignoreElements()
                destinationCompletables[destination.id]?.add(completion)
                    ?: run { destinationCompletables[destination.id] = mutableSetOf(completion) }

                backupInteractor.startBackup(
                    destination.id,
                    password,
                    params.savePassword
                ) { _, throwable ->
                    synchronized(failedItemIdsToFailureType) {
                    if (throwable == null) {
                        failedItemIdsToFailureType.remove(destination.id)
                    } else {
                        failedItemIdsToFailureType[destination.id] =
                            if (isRetryable(throwable)) {
                                ErrorKind.INTERMITTENT
                            } else {
                                ErrorKind.PERMANENT
                            }
                    }
                    }

                    // Counting down before completing lets the waiting run continue even while a
                    // cancelBackup is still waiting on this completion.
                    latch.countDown()
                    completable.onComplete()
                    synchronized(this) {
                        // getValue cannot miss here, because the set was created under the same
                        // monitor before the backup started.
                        destinationCompletables.getValue(destination.id).remove(completion)
                    }
                }
            }
        }
    }

    private fun isRetryable(throwable: Throwable): Boolean {
        return when {
            throwable is NoSuitableConnectionException -> true
            throwable is NetworkException -> true
            // Only server-side codes, 500 and above, count as retryable; the else branch unwraps
            // causes, so a wrapper whose cause is a NetworkException is also retryable.
            throwable is HttpResponseException -> throwable.code >= 500
            else -> throwable.cause?.let { isRetryable(it) } ?: false
        }
    }

    @Synchronized
    private fun checkUnsyncedItems(destinationItem: Destination) {
        // The check only runs when canUseEncryption is true and the app is in the background.
        if (settingsInteractor.canUseEncryption && !App.isInForeground()) {
            val lastTimestamp = settingsInteractor.retentionTime

            val isRoaming: Boolean = settingsInteractor.isRoaming

            val diff = if (isRoaming) {
                shortInterval
            } else {
                dayInterval
            }

            // A value of -1 means the timestamp was never set. Otherwise, when roaming with the
            // last value 5 minutes ago, 300,000 ms is under 360,000 ms, so the check is skipped.
            if (lastTimestamp == -1L || System.currentTimeMillis() - lastTimestamp >= diff) {
                val backupSize = destinationItem
                    .destinationInfo
                    .findBackupInfo()
                    ?.countResourcesToBackUp ?: 0L
                Logger.verbose("For destinationItem: $destinationItem has $backupSize not saved items")

                if (backupSize > 0) {
                    // The timestamp is only renewed when a notification is actually shown, so a
                    // destination with nothing pending does not restart the interval.
                    settingsInteractor.retentionTime = System.currentTimeMillis()
                    notificationsInteractor.showNotSyncedNotification(destinationItem)
                }
            }
        } else {
            Logger.verbose("Skip check notification about unsync state")
        }
    }

    private fun getContinuousDestinations(): Pair<List<Destination>, List<Destination>> {
        Logger.info("Get Continuous Backup Destinations")

        val destinationsToBackup = mutableListOf<Destination>()
        val destinationsToAnalyze = mutableListOf<Destination>()

        destinationManager.getDestinations().forEach { destinationItem ->
            val state = destinationItem.destinationInfo.findBackupInfo()
            when {
                state == null -> {
                    Logger.debug("Destination item ${destinationItem.id} doesn't exist anymore, skipping")
                }
                state.isFinished -> {
                    Logger.warn(
                        "Skipping operation for the destination item ${state.id} " +
                                "(first backup started: ${state.firstBackupStarted}, " +
                                "disabled: ${state.disabled}, start at: ${state.startAt})"
                    )
                }
                // The order of these branches matters. Both conditions read the same settings
                // object rather than the destination, so unfinished destinations go to the backup
                // list when isPaused is true, and to the analysis list only when it is false.
                settingsInteractor.isPaused -> {
                    destinationsToBackup += destinationItem
                }
                settingsInteractor.isSupportedAndActive -> {
                    destinationsToAnalyze += destinationItem
                }
                else -> {
                    Logger.debug(
                        "Skipping operation for the destination item ${state.id} " +
                                "(first backup started: ${state.firstBackupStarted}, " +
                                "disabled: ${state.disabled}, start at: ${state.startAt})"
                    )
                }
            }
        }

        return Pair(destinationsToBackup, destinationsToAnalyze)
    }

    private fun getDestinations(params: ManualBackupParams): Pair<List<Destination>, List<Destination>> {
        val isManualBackup = params.getHasItemId()
        Logger.debug("Get destinations with params: [$params] and isManualBackup: [$isManualBackup]")
        // A manual item id selects exactly that one destination and no analysis. The !! throws if
        // getHasItemId is true while the id is null.
        return if (params.getHasItemId()) {
            Pair(listOf(destinationManager.getDestinationById(params.manuallyBackedUpItemId!!)), listOf())
        } else {
            getContinuousDestinations()
        }
    }

    fun cleanUpAfterWork() {
        Logger.info("Clean up on backup work finished.")
        // While another operation is running, the manual ids and cancellation kinds are kept, so
        // its cancellation still takes effect.
        if (!OperationTracker.isRunning()) {
            Logger.info("Clean up on backup work finished. [1]")
            synchronized(this) { cancelledDestinationIds.clear() }
            resetCancellationState()
        }
    }

    @Synchronized
    fun cancelBackup(manual: Boolean, destinationItemId: String?, messenger: Messenger) {
        Logger.debug("Cancel backup - manual: [$manual], destinationItemId: [$destinationItemId]")
        val cancellationType = if (manual) CancellationType.MANUAL else CancellationType.WORK_STOP
        // With no id given, the targets are every destination that still has pending completions.
        val itemIds = (destinationItemId?.let { setOf(it) } ?: destinationCompletables.keys).let {
            if (cancellationType == CancellationType.MANUAL) {
                it
            } else {
                // A work stop leaves manually started backups running
                it - cancelledDestinationIds
            }
        }
        // The cancellation kind is only stored while OperationTracker is running, but the analysis
        // cancellation Completable is always requested.
        val completable = if (destinationItemId != null) {
            markDestinationCancelled(destinationItemId, cancellationType)
            analysisScheduler.cancelAnalysis(destinationItemId)
        } else {
            markAllCancelled(cancellationType)
            analysisScheduler.cancelAllAnalyses()
        }
        itemIds.forEach { backupScheduler.loadDestination(it) }
        // The messenger is notified only after every pending backup completion of the targets, and
        // then the analysis cancellation, have finished or failed. This waiting happens on the io
        // scheduler, not on the caller's thread.
        io.reactivex.Completable
            .concat(
                itemIds
                    .mapNotNull { destinationCompletables[it] }
                    .flatten() + completable
            ).doFinally { notifyMessenger(messenger) }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe()
    }

    private fun notifyMessenger(messenger: Messenger) {
        CompletionHandler.sendCompletion(messenger)
    }

    @Synchronized
    private fun markDestinationCancelled(
        destinationItemId: String,
        cancellationType: CancellationType
    ) {
        Logger.info("Set destination operation cancelled.")
        // For example, a stored WORK_STOP is replaced by MANUAL, but a stored MANUAL is not
        // replaced by WORK_STOP.
        if (OperationTracker.isRunning()
            && cancellationType.hasHigherPriority(destinationCancellations[destinationItemId])
        ) {
            Logger.info("Set destination operation cancelled. [1]")
            destinationCancellations[destinationItemId] = cancellationType
        }
    }

    @Synchronized
    private fun markAllCancelled(cancellationType: CancellationType) {
        Logger.info("Set all destination operations cancelled.")
        if (OperationTracker.isRunning()
            && cancellationType.hasHigherPriority(currentCancellation)
        ) {
            Logger.info("Set all destination operations cancelled. [1]")
            currentCancellation = cancellationType
        }
    }

    @Synchronized
    private fun resetCancellationState() {
        destinationCancellations.clear()
        currentCancellation = null
    }

    @Synchronized
    private fun removeCancellationType(destinationItemId: String): CancellationType? {
        return destinationCancellations.remove(destinationItemId)
    }

    @Synchronized
    private fun isCancelled(destinationItemId: String): Boolean {
        return destinationItemId in cancelledDestinationIds
    }

    private fun markBackupAndAnalyze(
        destinationsToBackup: List<Destination>,
        manualOperation: Boolean,
        failedItemIdsToFailureType: MutableMap<String, ErrorKind>,
        destinationsToAnalyze: List<Destination>
    ) {
        Logger.info("Mark backup and analyze.")
        markBackupDestinations(destinationsToBackup, manualOperation, failedItemIdsToFailureType)
        markAnalyzeDestinations(destinationsToAnalyze)
    }

    private fun markBackupDestinations(
        destinationsToBackup: List<Destination>,
        manualOperation: Boolean,
        failedItemIdsToFailureType: MutableMap<String, ErrorKind>
    ) {
        Logger.debug("Mark backup destinations: [$destinationsToBackup], manualOperation[$manualOperation], failedItemIdsToFailureType: [$failedItemIdsToFailureType]")
        val currentTime = System.currentTimeMillis()
        // All destinations of one pass share the same currentTime.
        destinationsToBackup.forEach { destination ->
            val cancellationType = getCancellationType(destination.id)
            // A MANUAL cancellation leaves the destination unmarked. A scheduled run also leaves
            // untouched any destination started by a manual operation, which keeps its own result.
            if (cancellationType == CancellationType.MANUAL) {
                return@forEach
            } else if(!manualOperation && isCancelled(destination.id)) {
                return@forEach
            }

            // A WORK_STOP cancellation counts as an intermittent failure even when the backup
            // itself succeeded.
            val failureType = when(cancellationType) {
                CancellationType.WORK_STOP -> ErrorKind.INTERMITTENT
                else -> failedItemIdsToFailureType[destination.id]
            }

            // A missing map entry means the callback reported no error. The last argument is true
            // for INTERMITTENT and false for PERMANENT.
            if (failureType != null) {
                backupInfoMarker.markOperationFailed(
                    destination.id,
                    currentTime,
                    manualOperation,
                    failureType == ErrorKind.INTERMITTENT
                )
            } else {
                backupInfoMarker.markOperationSuccessful(destination.id)
            }
        }
    }

    private fun markAnalyzeDestinations(destinationsToAnalyze: List<Destination>) {
        Logger.debug("Mark analyze destinations: [$destinationsToAnalyze]")
        destinationsToAnalyze.forEach {
            // Analyzed destinations that were also started manually are not marked successful
            // here.
            if (!isCancelled(it.id)) {
                backupInfoMarker.markOperationSuccessful(it.id)
            }
        }
    }

    @Synchronized
    private fun getCancellationType(destinationId: String): CancellationType? {
        // For example, a global WORK_STOP and a per-destination MANUAL give MANUAL; if one of them
        // is null, the other is returned.
        return CancellationType.pickHigherPriority(
            currentCancellation,
            destinationCancellations[destinationId]
        )
    }

    private fun notifyBackupFinished(destinations: List<Destination>) {
        // Example: counts 3 and 0 give 3 in the text (items done in each destination's last
        // run). Nothing is shown when the data-backed-up notification is off, in the foreground,
        // or when the sum is zero or less.
        val totalKeysSize = destinations.fold(0L) { acc, destination ->
            acc + (destination.getEncryptionKey().currentProcess.lastProgress?.sumTotals()?.first ?: 0L)
        }
        if (!settingsInteractor.isNetworkAvailable || App.isInForeground() || totalKeysSize <= 0) {
            return
        }


        Logger.debug("Notify backup for destinations: [$destinations]")
        val title = context.getString(R.string.status_bar_notification_finish_backup_title)
        val text = context.getString(R.string.status_bar_notification_finish_backup_text, totalKeysSize)
        notificationsInteractor.showBackedUpNotification(title, text)
    }

    private fun notifyMissingPermissions(destinations: List<Destination>) {
        if (App.isInForeground()) {
            return
        }

        // The check runs in a new scope on the IO dispatcher, so runBackupsAndAnalyze returns
        // without waiting for it or for any notification.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // any stops asking at the first destination with a blocked permission.
            val isAtLeastOnePermissionBlocked = destinations.any {
                permissionsCheckInteractor.isAtLeastOnePermissionBlocked(
                    it
                )
            }
            val showExclusionDialog = permAutoResetAppHibernationInteractor.shouldShowPermAutoResetAppHibernationExclusionDialog()

            if (isAtLeastOnePermissionBlocked || showExclusionDialog) {
                val currentTime = System.currentTimeMillis()
                val waitInterval = if (settingsInteractor.isRoaming) {
                    TimeUnit.MILLISECONDS.convert(6L, TimeUnit.MINUTES)
                } else {
                    TimeUnit.MILLISECONDS.convert(3L, TimeUnit.DAYS)
                }

                // For example, when roaming with the last notification 10 minutes ago, 600,000 ms
                // is more than 360,000 ms, so it is shown. Otherwise the wait is 3 days.
                val willShowNotification = currentTime - settingsInteractor.backupTimestamp > waitInterval

                if (willShowNotification) {
                    settingsInteractor.backupTimestamp = currentTime
                    notificationsInteractor.showMissingPermissionsNotification()
                } else {
                    Logger.info("Missing permissions notification delayed.")
                }
            }
        }
    }

    companion object {
        /**
         * 86,400,000 ms and 360,000 ms, chosen by roaming state in checkUnsyncedItems.
         */
        private val dayInterval = TimeUnit.DAYS.toMillis(1)
        private val shortInterval = TimeUnit.MINUTES.toMillis(6)
    }
}
