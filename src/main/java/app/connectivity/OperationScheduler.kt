/*
 * Coordinates per-destination analysis and backup jobs with a single restore job, all run on a
 * shared thread pool. Callers register work through the schedule and restore entry points. A
 * dedicated thread then wakes on the shared lock, clears finished jobs and decides what may start.
 * A restore blocks new analysis or backup starts until it finishes, and analysis and backup jobs
 * do not start while the other kind has started. Restore requests go into the two RestoreScheduler
 * state holders, and collectOperations drains them repeatedly. Requests that arrive after draining
 * has found nothing are kept as a postponed restore, which starts once the current one ends.
 */
package app.connectivity

import analysis.DestinationApi
import android.content.Context
import app.archive2.DestinationSettingsState
import app.backup.model3.ItemId
import com.ralrorel.mobile.domain.exception.BackupException
import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.domain.exception.EmptyChoiceException
import com.ralrorel.mobile.domain.exception.NoSuitableConnectionException
import com.ralrorel.mobile.domain.exception.PermissionsException
import com.ralrorel.mobile.domain.exception.ResourceAccessException
import com.ralrorel.mobile.domain.exception.RestoreException
import app.di.DestinationRepository
import app.di.DestinationType
import logging.Logger
import app.model.ResourceKind
import app.backup.model2.PermissionHelper
import app.restore.RestoreParams
import restore.AnalysisItem
import restore.BackupItem
import restore.OperationStatus
import restore.RestoreReport
import restore.TaskRunner
import app.sync2.DestinationSync
import io.reactivex.Completable as b_2
import io.reactivex.Flowable as h_2
import io.reactivex.Single as t_2
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Implements three interfaces over one shared state, and every mutable field below is read and
 * written under lock.
 */
class OperationScheduler(
    private val context: Context,
    private val destinationManager: DestinationRepository,
    private val settingsInteractor: DestinationSettingsState
) : DestinationSync, TaskRunner, DestinationApi {
    /**
     * Monitor guarding the operation maps, restoreOperation, idle, postponedRestore and
     * pendingActions; notifyAll on it is the only way the scheduler thread is woken.
     */
    private val lock = Object()

    /**
     * With zero core threads and a SynchronousQueue, each submitted job is handed straight to an
     * idle or new thread and never queued; idle threads exit after 60 seconds.
     */
    private val executor: ExecutorService = object : ThreadPoolExecutor(
        0, Int.MAX_VALUE,
        60, TimeUnit.SECONDS,
        SynchronousQueue<Runnable?>()
    ) {
        // Wakes the scheduler thread whenever an operation has finished running
        override fun afterExecute(r: Runnable, t: Throwable?) {
            // The lock is taken only after the job has finished, so the scheduler thread sees the
            // job's final state when it wakes.
            super.afterExecute(r, t)
            synchronized(lock) {
                (lock as java.lang.Object).notifyAll()
            }
        }
    }

    /**
     * The one restore run currently owned by the scheduler thread; it is cleared there once
     * isFinished reports true.
     */
    private var restoreOperation: CancellableOperation<RestoreReport>? = null
    /**
     * Set by collectOperations when it finds nothing left to drain, meaning the current restore
     * will take no more requests; reset to false when that restore is cleared.
     */
    private var idle = false
    /**
     * Restore created while idle was true; it becomes restoreOperation once the current one is
     * gone and no other job has started.
     */
    private var postponedRestore: CancellableOperation<RestoreReport>? = null
    /**
     * Keyed by destination id, holding at most one operation per id per map; scheduleOperation
     * returns the existing completable for a duplicate id.
     */
    private val analysisOperations =
        HashMap<String, CancellableOperation<Unit>>()
    private val backupOperations =
        HashMap<String, CancellableOperation<Unit>>()

    /**
     * Per-destination item states that restore requests are queued into and drained from.
     */
    private val analysisStates = RestoreScheduler<AnalysisItem>()
    private val backupStates = RestoreScheduler<BackupItem>()

    /**
     * Restore actions held back while idle, replayed in insertion order just before the postponed
     * restore starts.
     */
    private val pendingActions: MutableSet<() -> Unit> =
        LinkedHashSet<() -> Unit>()

    /**
     * Emits when both operation maps have just become empty.
     */
    private val operationsSubject: BehaviorSubject<Unit> =
        BehaviorSubject.create()

    init {
        // Background loop that cleans up finished operations and starts the next ones;
        // it sleeps on the lock until something changes
        thread(name = "OperationSchedulerThread") {
            // The lock is held for the whole loop and released only inside lock.wait(), so each
            // pass sees a consistent snapshot.
            synchronized(lock = lock) {
                while (true) {
                    Logger.debug("Checking operation states")
                    Logger.debug("Analysis operations active: " + analysisOperations.size)
                    Logger.debug("Backup operations active: " + backupOperations.size)
                    // Taken before cleanup so the emission below happens only on the pass where
                    // the last jobs are removed, not on every empty pass.
                    val lastOperationsExist =
                        !analysisOperations.isEmpty() ||
                            !backupOperations.isEmpty()
                    // Finished jobs publish their result and leave the maps here, so a finished
                    // job no longer counts in anyOperationActive.
                    removeFinishedOperations(operations = analysisOperations.values)
                    removeFinishedOperations(operations = backupOperations.values)
                    Logger.debug("Analysis operations active after cleanup: " + analysisOperations.size)
                    Logger.debug("Backup operations active after cleanup: " + backupOperations.size)
                    if (analysisOperations.isEmpty() &&
                        backupOperations.isEmpty() &&
                        lastOperationsExist
                    ) {
                        operationsSubject.onNext(Unit)
                    }

                    // Local copy so the smart cast holds; the field itself may be nulled a few
                    // lines later.
                    val restoreOperation = restoreOperation
                    if (restoreOperation != null) {
                        Logger.debug("Checking restore operation state")
                        // A restore waits for every started analysis or backup job. For example,
                        // with one backup running, this pass skips the start; when the backup
                        // ends, afterExecute wakes the loop and the restore starts on the next
                        // pass.
                        if (!anyOperationActive()) {
                            Logger.debug("Starting the restore operation")
                            restoreOperation.start(executor)
                        }

                        // Called every pass, so the result is delivered on the pass that sees the
                        // restore finished.
                        restoreOperation.publishResult()

                        if (restoreOperation.isFinished()) {
                            this.restoreOperation = null
                            idle = false
                        }
                    }

                    val postponedRestore = postponedRestore
                    if (postponedRestore != null) {
                        Logger.debug("Postponed operation found")

                        // Both conditions must hold, so a postponed restore never overlaps the
                        // current restore or a started job.
                        if (this.restoreOperation == null && !anyOperationActive()) {
                            Logger.debug("Starting the postponed restore operation")
                            this.restoreOperation = postponedRestore
                            this.postponedRestore = null

                            // States are cleared before the pending actions replay, so the new run
                            // sees only the requests queued while idle.
                            resetStates()

                            for (action in pendingActions) {
                                action()
                            }
                            pendingActions.clear()

                            postponedRestore.start(executor)
                        }
                    }

                    // While a restore is present, no analysis or backup job is started; the loop
                    // just sleeps until the next notify.
                    if (this.restoreOperation != null) {
                        Logger.debug("Operation state check complete")
                        lock.wait()
                        continue
                    }

                    // Analysis jobs have priority and start only when no backup job has started;
                    // otherwise backups start once no analysis job has started.
                    if (!analysisOperations.isEmpty() &&
                        !backupOperations.values.any { it.isStarted() }
                    ) {
                        Logger.debug("Starting analysis operations")
                        startAll(operations = analysisOperations.values)
                    } else if (!backupOperations.isEmpty()) {
                        val analysisIdle =
                            !analysisOperations.values.any { it.isStarted() }
                        if (analysisIdle) {
                            Logger.debug("Starting backup operations")
                            startAll(operations = backupOperations.values)
                        }
                    }

                    Logger.debug("Operation state check complete")
                    lock.wait()
                }
            }
        }
    }

    /**
     * The lock only guards obtaining the stream; emissions happen later outside it.
     */
    override fun observeAnalysisStates(): h_2<Map<String, OperationStatus<AnalysisItem>>> =
        synchronized(lock = lock) {
            analysisStates.observeChanges()
        }

    override fun observeBackupStates(): h_2<Map<String, OperationStatus<BackupItem>>> =
        synchronized(lock = lock) {
            backupStates.observeChanges()
        }

    /**
     * Clears both state holders together under the lock so observers never see one holder reset
     * and the other stale.
     */
    private fun resetStates() {
        synchronized(lock = lock) {
            analysisStates.clearAll()
            backupStates.clearAll()
        }
    }

    /**
     * Runs on an executor thread as the body of a restore operation. The lock is held only while
     * reading and recording states, and the connection restore calls run unlocked, so new requests
     * can be added meanwhile. The loop ends only when both holders report no scheduled items.
     */
    private fun collectOperations(): RestoreReport {
        var restoreReport = RestoreReport(
            restoredCount = 0,
            skippedCount = 0,
            failedCount = 0
        )

        while (true) {
            val nextOperations = synchronized(lock = lock) {
                val analysisOps = analysisStates.getScheduledItems()
                val backupOps = backupStates.getScheduledItems()

                // Setting idle in the same locked block that saw nothing left guarantees later
                // requests are postponed rather than silently added to a run that has stopped
                // draining.
                if (analysisOps.isEmpty() && backupOps.isEmpty()) {
                    idle = true
                    return@synchronized null
                } else {
                    return@synchronized Pair(
                        analysisOps,
                        backupOps
                    )
                }
            }

            if (nextOperations == null) {
                break
            }

            val nextAnalysisOps = nextOperations.first
            val nextBackupOps = nextOperations.second

            for ((destinationItemId, nextItems) in nextAnalysisOps) {
                val destinationItem = destinationManager
                    .getDestinationById(destinationItemId)
                // Items of one destination are regrouped by the item's own itemId, so each itemId
                // gets its own pair of restore calls.
                val groupedItems = nextItems.toList().groupBy { it.first.itemId }
                val mergedItems = groupedItems.mapValues { it.value.toMap() }

                for ((destinationId, operations) in mergedItems) {
                    val unboundRestoreRequests = LinkedHashSet<ResourceKind>()
                    val verifyRestoreRequests = LinkedHashSet<ResourceKind>()
                    // Ends up holding the flag of the last item iterated in the group.
                    var deepScan = false

                    // Items are split by needVerify. For example, three items, two needing
                    // verification, give one restore call with verify true and two kinds, then one
                    // call with verify false and one kind.
                    for ((analysisItem, operationState) in operations) {
                        val restoreRequest = analysisItem.resourceKind
                        val destination = if (operationState.needVerify) {
                            verifyRestoreRequests
                        } else {
                            unboundRestoreRequests
                        }
                        destination.add(restoreRequest)
                        deepScan = operationState.enableDeepScan
                    }

                    if (verifyRestoreRequests.isNotEmpty()) {
                        restoreReport = restoreReport.merge(
                            restoreReport = destinationItem
                                .connectionInfo
                                .restore(
                                    destinationId,
                                    verifyRestoreRequests,
                                    true,
                                    deepScan
                                )
                        )
                    }

                    if (unboundRestoreRequests.isNotEmpty()) {
                        restoreReport = restoreReport.merge(
                            restoreReport = destinationItem
                                .connectionInfo
                                .restore(
                                    destinationId,
                                    unboundRestoreRequests,
                                    false,
                                    deepScan
                                )
                        )
                    }

                    // The items just handled are recorded back into analysisStates, keyed by the
                    // outer destination id.
                    synchronized(lock = lock) {
                        analysisStates
                            .addItemsToDestination(
                                destinationItemId = destinationItemId,
                                items = operations.keys
                            )
                    }
                }
            }

            // Same split as for analysis, but per destination only, without regrouping by itemId
            // and with restore called without a destination id argument.
            for ((destinationItemId, nextItems) in nextBackupOps) {
                val destinationItem = destinationManager
                    .getDestinationById(destinationItemId)
                val verifyRestoreRequests = LinkedHashSet<ItemId>()
                val unboundRestoreRequests = LinkedHashSet<ItemId>()
                var deepScan = false

                for ((backupItem, operationState) in nextItems) {
                    val restoreRequest = backupItem.itemId
                    val destination = if (operationState.needVerify) {
                        verifyRestoreRequests
                    } else {
                        unboundRestoreRequests
                    }
                    destination.add(restoreRequest)
                    deepScan = operationState.enableDeepScan
                }

                if (verifyRestoreRequests.isNotEmpty()) {
                    restoreReport = restoreReport.merge(
                        restoreReport = destinationItem
                            .connectionInfo
                            .restore(
                                verifyRestoreRequests,
                                true,
                                deepScan
                            )
                    )
                }

                if (unboundRestoreRequests.isNotEmpty()) {
                    restoreReport = restoreReport.merge(
                        restoreReport = destinationItem
                            .connectionInfo
                            .restore(
                                unboundRestoreRequests,
                                false,
                                deepScan
                            )
                    )
                }

                synchronized(lock = (lock)) {
                    backupStates.addItemsToDestination(
                        destinationItemId =
                        destinationItemId,
                        items = nextItems.keys
                    )
                }
            }
        }

        return restoreReport
    }

    /**
     * Registers at most one analysis or backup job per destination id and map, and returns its
     * completable. The job's body runs later on the executor when the scheduler thread calls
     * start.
     */
    private fun scheduleOperation(
        destinationId: String,
        password: CharArray?,
        analysisOnly: Boolean
    ): b_2 {
        synchronized(lock = lock) {
            val targetMap = if (analysisOnly) {
                analysisOperations
            } else {
                backupOperations
            }
            val existingOperation = targetMap[destinationId]

            if (existingOperation != null) {
                return existingOperation.completable
            }

            // Created per job; the finally block below unregisters its callbacks once the try
            // section ends.
            val connectivityWaiter = UnmeteredNetworkWaiter(context)
            // Lets the running operation get hold of its own wrapper once it has been registered
            val operationSignal = ArrayBlockingQueue<CancellableOperation<Unit>>(1)
            // The checks in this part run outside the try, so their exceptions are reported
            // through the key and rethrown without the unwrapping below.
            val operation = CancellableOperation<Unit> {
                val destinationItem =
                    destinationManager.getDestinationById(destinationId)
                destinationItem.encryptionKey.onCancel2()
                val backupParams =
                    destinationItem.destinationInfo.getBackupInfo()
                // Converts the plan's desiredResources int into resource kinds, which are then
                // split into granted and missing by runtime permissions.
                val resourceKinds =
                    ResourceKind.fromInt(
                        backupParams.desiredResources
                    )
                val restorableResources =
                    PermissionHelper.getGrantedKinds(
                        context,
                        resourceKinds
                    )
                val nonRestorableResources =
                    PermissionHelper.getMissingKinds(
                        context,
                        resourceKinds
                    )

                Logger.info("resourcesFromPlan: $resourceKinds")
                Logger.info("resourcesGranted: $restorableResources")
                Logger.info("resourcesDenied: $nonRestorableResources")

                // An empty plan fails at once with EmptyChoiceException.
                if (resourceKinds.isEmpty()) {
                    val exception = EmptyChoiceException(
                        message =
                        "No selected items for backup. Please check backup plan"
                    )
                    destinationItem.encryptionKey.onNonFatalError(exception)
                    throw exception
                }

                // Missing permissions are reported through onFatalError, but the job carries on
                // with the granted kinds. For example, plan {Contacts, Messages} with only
                // Contacts granted reports Messages and continues with Contacts.
                if (nonRestorableResources.isNotEmpty()) {
                    val exception = PermissionsException(
                        message =
                        "Some resources are denied. Please check permissions for: " +
                            nonRestorableResources
                    )

                    val singleDenied =
                        nonRestorableResources.size == 1 &&
                            nonRestorableResources.contains(ResourceKind.Messages)

                    if (singleDenied) {
                        destinationItem.encryptionKey.onFatalError(exception)
                    } else {
                        destinationItem.encryptionKey.onFatalError(exception)
                    }
                }

                // With nothing granted, the error depends on whether every planned kind was
                // denied. Two planned and two denied give PermissionsException; otherwise
                // EmptyChoiceException.
                if (restorableResources.isEmpty()) {
                    val finalException: ResourceAccessException = if (nonRestorableResources.size == resourceKinds.size) {
                        PermissionsException(
                            message =
                            "All resources are denied. Please check permissions for: " +
                                nonRestorableResources
                        )
                    } else {
                        EmptyChoiceException(
                            message =
                            "No granted items for backup. Please check permissions for: " +
                                resourceKinds
                        )
                    }

                    destinationItem.encryptionKey.onNonFatalError(finalException)
                    throw finalException
                }

                try {
                    // Blocks until scheduleOperation puts the wrapper after registering it, so the
                    // body never runs before the map holds it.
                    val targetOperation: CancellableOperation<*> = operationSignal.take()

                    // Settings state is passed only for CLOUD destinations; other types wait with
                    // null.
                    connectivityWaiter.waitForConnectivity(
                        operation = targetOperation,
                        networkState = if (destinationItem.type == DestinationType.CLOUD) {
                            settingsInteractor
                        } else {
                            null
                        }
                    )

                    // Granted kinds are converted back to an int. Analysis jobs call onPinCleared,
                    // and backup jobs call onPinDigits with the password, which may be null.
                    if (analysisOnly) {
                        destinationItem.health.onPinCleared(
                            ResourceKind.toInt(
                                restorableResources
                            )
                        )
                    } else {
                        destinationItem.health.onPinDigits(
                            ResourceKind.toInt(
                                restorableResources
                            ),
                            password
                        )
                    }

                    destinationItem.encryptionKey.onIdle()

                    if (analysisOnly) {
                        destinationItem.encryptionKey.reset()
                    }
                } catch (throwable: Exception) {
                    var handledThrowable: Throwable = throwable

                    // Unwraps one RuntimeException level so a wrapped interrupt or cancel is
                    // recognised below.
                    if (handledThrowable is RuntimeException) {
                        val cause = handledThrowable.cause

                        if (cause != null) {
                            handledThrowable = cause
                        }
                    }

                    // An interrupt becomes NoSuitableConnectionException when the waiter aborted
                    // for lack of a suitable network, and CancelException otherwise. Existing
                    // Cancel or Backup exceptions pass through, and anything else is wrapped in
                    // BackupException.
                    handledThrowable =
                        if (handledThrowable is InterruptedException) {
                            if (connectivityWaiter.isAborted) {
                                NoSuitableConnectionException(
                                    "Operation aborted because the necessary connection type is unavailable",
                                    handledThrowable
                                )
                            } else {
                                CancelException(
                                    "Operation cancelled by interruption",
                                    handledThrowable
                                )
                            }
                        } else if (handledThrowable is CancelException ||
                            handledThrowable is BackupException
                        ) {
                            handledThrowable
                        } else {
                            BackupException(cause = handledThrowable)
                        }

                    destinationItem.encryptionKey.onNonFatalError(handledThrowable)
                    throw handledThrowable
                } finally {
                    connectivityWaiter.unregisterCallbacks()
                }
            }

            // Registration, then the put, then notifyAll: the map must hold the job before the
            // scheduler thread can start it.
            targetMap[destinationId] = operation
            operationSignal.put(operation)
            (lock as java.lang.Object).notifyAll()
            return operation.completable
        }
    }

    /**
     * There are three outcomes. With no restore, a fresh one is created and the action runs at
     * once. While idle, the action is deferred to the shared postponed restore. Otherwise the
     * action adds to the running restore, and the next collectOperations pass picks it up.
     */
    private fun scheduleRestore(
        action: () -> Unit
    ): t_2<RestoreReport> =
        synchronized(lock = lock) {
            val currentOperation = restoreOperation
            if (currentOperation == null) {
                // Reset happens before the action so the new run starts from empty states plus
                // this request.
                resetStates()
                action()

                val operation = createRestoreOperation()
                restoreOperation = operation

                (lock as java.lang.Object).notifyAll()
                return@synchronized operation.operationSingle
            }

            // While results are being collected, new requests wait for the next restore run
            if (idle) {
                pendingActions.add(action)

                val existingOperation = postponedRestore
                // Every request arriving while idle shares one postponed operation and gets the
                // same Single.
                val activeOperation = existingOperation ?: createRestoreOperation().also {
                    postponedRestore = it
                }

                return@synchronized activeOperation.operationSingle
            }

            action()
            return@synchronized currentOperation.operationSingle
        }

    /**
     * Synchronizes on this object rather than lock; scheduleRestore still takes lock for the
     * shared state.
     */
    @Synchronized
    override fun restoreBackup(
        destinationItemId: String,
        ids: Set<BackupItem>,
        uiRestoreParams: RestoreParams
    ): t_2<RestoreReport> = scheduleRestore(
        action = {
            backupStates
                .scheduleRestore(
                    destinationItemId = destinationItemId,
                    items = ids,
                    uiRestoreParams = uiRestoreParams
                )
        }
    )

    /**
     * Same as restoreBackup but queues into analysisStates, without the extra monitor on this.
     */
    override fun restoreAnalysis(
        destinationItemId: String,
        types: Set<AnalysisItem>,
        uiRestoreParams: RestoreParams
    ): t_2<RestoreReport> = scheduleRestore(
        action = {
            analysisStates
                .scheduleRestore(
                    destinationItemId =
                    destinationItemId,
                    items = types,
                    uiRestoreParams = uiRestoreParams
                )
        }
    )

    /**
     * The Single completes with the merged report from collectOperations, or fails with
     * CancelException or RestoreException.
     */
    private fun createRestoreOperation(): CancellableOperation<RestoreReport> =
        CancellableOperation {
            try {
                return@CancellableOperation collectOperations()
            } catch (throwable: Exception) {
                var handledThrowable: Throwable = throwable

                // This check looks through one level of RuntimeException wrapping and treats an
                // interrupt as a cancel. A cancel retains pending items, and any other failure
                // commits them.
                val thrownCause = if (handledThrowable is RuntimeException) {
                    handledThrowable.cause ?: handledThrowable
                } else {
                    handledThrowable
                }
                if (thrownCause is CancelException || thrownCause is InterruptedException) {
                    analysisStates.retainPending()
                    backupStates.retainPending()
                } else {
                    analysisStates.commitPending()
                    backupStates.commitPending()
                }

                // Same one-level unwrap as above, now applied to the exception actually rethrown.
                if (handledThrowable is RuntimeException) {
                    val cause = handledThrowable.cause

                    if (cause != null) {
                        handledThrowable = cause
                    }
                }

                if (handledThrowable is InterruptedException) {
                    handledThrowable =
                        CancelException(
                            "Operation cancelled by interruption",
                            handledThrowable
                        )
                } else if (handledThrowable !is CancelException &&
                    handledThrowable !is RestoreException) {
                    handledThrowable = RestoreException(
                        cause =
                        handledThrowable
                    )
                }

                throw handledThrowable
            }
        }

    /**
     * Only requests cancellation; the scheduler thread clears restoreOperation once the operation
     * reports finished.
     */
    override fun stopRestore() {
        Logger.info("Stopping restore")

        synchronized(lock = lock) {
            restoreOperation?.cancelOperation()
            (lock as java.lang.Object).notifyAll()
        }
    }

    /**
     * Cancels every registered analysis job; the returned Completable completes when all of their
     * completables do.
     */
    override fun cancelAllAnalyses(): b_2 = synchronized(lock = lock) {
        Logger.info("Stopping all analysis only operations")
        return@synchronized cancelOperations(operations = analysisOperations.values)
    }

    /**
     * Cancels the backup job registered for destinationId, or completes at once if there is none.
     */
    override fun loadDestination(destinationId: String): b_2 {
        Logger.info("Stopping backup for id: $destinationId")
        return cancelOperation(
            operations = backupOperations,
            destinationId = destinationId
        )
    }

    override fun cancelAnalysis(destinationId: String): b_2 = synchronized(lock = lock) {
        Logger.info("Stopping analysis only operation for id: $destinationId")
        return@synchronized cancelOperation(
            operations = analysisOperations,
            destinationId = destinationId
        )
    }

    /**
     * Cancellation is requested on all jobs before anything is merged, and notifyAll lets the
     * scheduler thread clean them up.
     */
    private fun cancelOperations(
        operations: Iterable<CancellableOperation<*>>
    ): b_2 = synchronized(lock = lock) {
        for (operation in operations) {
            operation.cancelOperation()
        }

        (lock as java.lang.Object).notifyAll()

        // Completables are gathered in the same locked block, so the set matches the jobs just
        // cancelled.
        val completables = operations.map { it.completable }

        return@synchronized b_2.merge(completables)
    }

    /**
     * Looks up only the given map, so an analysis and a backup for the same id are cancelled
     * separately.
     */
    private fun cancelOperation(
        operations: Map<String, CancellableOperation<*>>,
        destinationId: String
    ): b_2 = synchronized(lock = lock) {
        val operation = operations[destinationId]

        return@synchronized if (operation != null) {
            operation.cancelOperation()
            (lock as java.lang.Object).notifyAll()
            operation.completable
        } else {
            // No operation is registered for this id, so b_2.complete() is returned.
            b_2.complete()
        }
    }

    /**
     * Delegates to notifyChanges without taking lock.
     */
    override fun resetAnalysisStates() {
        analysisStates.notifyChanges()
    }

    override fun resetBackupStates() {
        backupStates.notifyChanges()
    }

    /**
     * Clears analysis states directly; unlike resetStates it does not take lock.
     */
    override fun cancelAnalysisStates() {
        analysisStates.clearAll()
    }

    override fun cancelBackupStates() {
        backupStates.clearAll()
    }

    /**
     * True only while a restore exists and has started; a restore waiting for other jobs reports
     * false.
     */
    override fun isConnected(): Boolean = synchronized(lock = lock) {
        restoreOperation?.isStarted() == true
    }

    /**
     * Counts started jobs only, so registered jobs that have not started do not count.
     */
    override fun hasActiveOperations(): Boolean = synchronized(lock = lock) {
        return@synchronized (backupOperations.values + analysisOperations.values)
            .any { it.isStarted() }
    }

    private fun anyOperationActive(): Boolean {
        // Values are concatenated, so an id present in both maps has both of its operations
        // checked. This runs with the lock already held by the scheduler thread.
        return (backupOperations.values + analysisOperations.values)
            .any {
                it.isStarted()
            }
    }

    /**
     * Each job publishes before the finished check, so a job's result is delivered on the same
     * pass it is removed.
     */
    private fun removeFinishedOperations(
        operations: MutableIterable<CancellableOperation<*>>
    ) {
        val iterator = operations.iterator()

        while (iterator.hasNext()) {
            val operation = iterator.next()
            operation.publishResult()

            if (operation.isFinished()) {
                iterator.remove()
            }
        }
    }

    /**
     * Starts every job in the given collection, including any already started by an earlier pass.
     */
    private fun startAll(operations: Iterable<CancellableOperation<*>>) {
        for (operation in operations) {
            operation.start(executor)
        }
    }

    /**
     * Schedules an analysis-only job with no password; a second call for the same id returns the
     * existing job's completable.
     */
    override fun getDestinationItem(destinationItemId: String): b_2 {
        Logger.info("scheduleAnalysis($destinationItemId)")
        return scheduleOperation(
            destinationId = destinationItemId,
            password = null,
            analysisOnly = true
        )
    }

    override fun unlockDestinationItem(
        destinationItemId: String,
        password: CharArray?
    ): b_2 {
        // Builds "with" or "without" in the log text without logging the password itself.
        val suffix = if (password == null) {
            "out"
        } else {
            ""
        }

        Logger.info(
            "scheduleBackup($destinationItemId, with$suffix password)"
        )
        return scheduleOperation(
            destinationId = destinationItemId,
            password = password,
            analysisOnly = false
        )
    }

    /**
     * True from registration until the scheduler thread removes the finished backup job, whether
     * or not it has started.
     */
    override fun isDestinationReady(destinationId: String): Boolean {
        return synchronized(lock = lock) {
            backupOperations.containsKey(destinationId)
        }
    }
}
