/*
 * Records the lifecycle of backup, restore, hashes, analyze and migration runs as a short history
 * of ProcessMonitor entries, and pushes each change to registered observers and to the shared
 * backup info store. Each lifecycle callback appends a new type/state entry to the bounded list,
 * schedules an asynchronous backupInfo update on the io scheduler, and then notifies observers
 * with the whole list. Progress callbacks reuse the newest entry when it already has the same type
 * in PROGRESS state, so a stream of progress calls builds up one entry. During a backup, a timer
 * re-emits the last backup progress when reports stall. observeByTag turns observer notifications
 * into two RxJava streams, and mutating methods lock the tracker, which the timer task also locks.
 */
package app.backup.dashboard

import app.archive.BackupInfoRepository
import app.archive.BackupRepository
import app.archive.ErrorType
import app.backup.model2.Observer
import app.backup.model2.ObserverRegistry
import app.di.DestinationRepository
import logging.Logger2.debug
import logging.Logger2.error
import logging.Logger2.important as notice
import logging.Logger2.info
import logging.Logger2.warning
import app.model.AccountInfo
import app.model.ResourceKind
import app.statusreporter.AccountInfoResolver
import com.ralrorel.mobile.domain.entity.api.GroupsSelfBrand
import com.ralrorel.mobile.domain.exception.BackupException
import com.ralrorel.mobile.domain.exception.PermissionsException
import com.ralrorel.mobile.domain.wrm.backup.WrmBackupException
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicReference

class BackupProgressTracker(
  private val dashboardStorage: AccountInfoLoader,
  private val destinationItemId: String,
  private val destinationManager: DestinationRepository,
  private val backupStateWatcher: BackupRepository,
  private val backupInfoStorage: BackupInfoRepository,
) : BackupDashboard() {
  /**
   * Written under the tracker lock by onBackupProgress and read by the timer task inside the same
   * lock, where it is compared against updatePeriodMs to detect stalled progress.
   */
  @Volatile
  private var lastProgressTime = 0L
  private var timer: Timer? = null

  private var updateTask: TimerTask? = null

  /**
   * Accumulated by setLimit and drained to zero by each read of timestamp.
   */
  private var pendingBytes: Long = 0

  private val updatePeriodMs = 500L // 2 update per sec

  /**
   * Newest entry is last. The list always holds at least one entry, because init seeds an IDLE
   * entry and BoundedStateList drops the oldest only while adding, so states.last never meets an
   * empty list.
   */
  private val states: LinkedList<ProcessMonitor>

  /**
   * Replaced wholesale by each emission of the watch started in release.
   */
  private val cachedResourcesByGroup = mutableMapOf<ResourceKind, Long>()

  /**
   * Read-only view over cachedResourcesByGroup, so readers see each replacement made by the
   * release watch without receiving a copy.
   */
  override val resourceSizes: Map<ResourceKind, Long> = Collections.unmodifiableMap(cachedResourcesByGroup)

  init {
    states = BoundedStateList()
    states.add(ProcessMonitor(ProcessType.IDLE, ProcessState.IDLE))
  }

  override fun newProgress(type: BackupProgress.OperationType): BackupProgress = BackupProgress(type, this)

  override fun getAccountInfo(refresh: Boolean, accountInfoResolver: AccountInfoResolver): AccountInfo =
    dashboardStorage.loadAccountInfo(refresh, accountInfoResolver)

  override fun getSelfBrand(refresh: Boolean, accountInfoResolver: AccountInfoResolver): GroupsSelfBrand =
    dashboardStorage.getSelfBrand(refresh, accountInfoResolver)

  /**
   * Newest entry of the history; which process is current is decided purely by order of insertion.
   */
  override val currentProcess: ProcessMonitor get() = states.last()

  /**
   * Exposes the backing list itself, not a copy, so callers see later additions and evictions.
   */
  override val processes: List<ProcessMonitor> get() = states

  @Synchronized
  override fun reset() {
    debug("idle id=$destinationItemId")
    states.add(ProcessMonitor(ProcessType.IDLE, ProcessState.IDLE))

    // resetError makes the io task set backupInfo.error to ErrorType.NONE; earlier history entries
    // stay in the list.
    postUpdate(resetError = true)
    postStatesUpdate()
  }

  override fun cancel() {
    dashboardStorage.invalidate()
  }

  override fun setLimit(limit: Long) {
    pendingBytes += limit
  }

  override fun observeByTag(tag: String): Pair<Flowable<ProcessMonitor>, Flowable<BackupProgress>> {
    info("startWatching by " + tag)

    // Each emitter is set only once its stream is subscribed; until then get() returns null and
    // updates are dropped. A later subscription replaces the stored emitter, so only the most
    // recent subscriber of each stream receives items.
    val changeEmitter = AtomicReference<FlowableEmitter<ProcessMonitor>>()
    val progressEmitter = AtomicReference<FlowableEmitter<BackupProgress>>()

    // Keeps its own last-seen stage, status and progress so it forwards only changes, reading
    // currentProcess rather than the arg passed by the registry.
    addObserver(object : Observer {
      private var lastStage: ProcessType? = null
      private var lastStatus: ProcessState? = null
      private var lastProgress: BackupProgress? = null


      override fun getObserverTag() = tag

      override fun update(o: ObserverRegistry, arg: Any?) {
        val process = currentProcess
        val progress = process.lastProgress?.copy()

        // A state change is a different type or state on the current entry, e.g. BACKUP PROGRESS
        // to BACKUP FINISH; adding progress to the same entry affects only the progress stream.
        val stateChanged = !(lastStage == process.processType && lastStatus == process.processState)
        val progressChanged = lastProgress != progress

        lastStage = process.processType
        lastStatus = process.processState
        lastProgress = progress

        // A null progress, as on an entry that has no progress yet, updates lastProgress but emits
        // nothing.
        if (progressChanged) {
          progress?.let {
            progressEmitter.get()?.onNext(it)
          }
        }

        if (stateChanged) {
          changeEmitter.get()?.onNext(process)
        }
      }

      // Completes whichever streams have a subscriber; with no subscriber yet, there is nothing to
      // complete.
      override fun dispose() {
        progressEmitter.get()?.onComplete()
        changeEmitter.get()?.onComplete()
      }
    })

    // LATEST keeps only the newest unconsumed item when a subscriber lags, so slow consumers skip
    // intermediate states.
    val processChangeFlow = Flowable.create<ProcessMonitor>(
      {
        emitter -> changeEmitter.set(emitter)
      },
      BackpressureStrategy.LATEST)

    val progressFlow= Flowable.create<BackupProgress>(
      {
        emitter -> progressEmitter.set(emitter)
      },
      BackpressureStrategy.LATEST)

    return Pair(processChangeFlow, progressFlow)
  }

  /**
   * Removes the observer that observeByTag registered under the same tag.
   */
  override fun setTag(tag: String) {
    info("stopWatching by $tag")
    removeObserverByTag(tag)
  }

  /**
   * Returns the sum passed to setLimit since the previous read and resets it, e.g. setLimit(100)
   * then setLimit(50) gives 150 once and 0 on the next read.
   */
  override val timestamp: Long get() {
    val pb = pendingBytes
    pendingBytes = 0
    return pb
  }

  override fun updateProgress(progress: BackupProgress) {
    val op = progress.type

    // Dispatches by operation type, with ANALYZE going to onProgress2. Any type without a branch,
    // MIGRATION included, reaches else and throws; onProgress is the method that records migration
    // progress.
    when (op) {
      BackupProgress.OperationType.HASHES -> {
        onHashesProgress(progress)
      }

      BackupProgress.OperationType.BACKUP -> {
        onBackupProgress(progress)
      }

      BackupProgress.OperationType.RESTORE -> {
        onRestoreProgress(progress)
      }

      BackupProgress.OperationType.ANALYZE -> {
        onProgress2(progress)
      }

      else -> throw NoWhenBranchMatchedException()
    }
  }

  @Synchronized
  override fun onIdle() {
    debug("backupSuccess id=$destinationItemId")

    // Stops the stall timer first so it cannot re-emit backup progress after FINISH is appended.
    stopProgressTimer()

    // Calls resetStart on the latest BACKUP PROGRESS entry, if any, before the finishing entry is
    // added.
    completeBackupState()
    states.add(ProcessMonitor(ProcessType.BACKUP, ProcessState.FINISH))

    postUpdate(false)
    postStatesUpdate()
  }

  @Synchronized
  override fun onStart() {
    debug("Migration start id=$destinationItemId")

    states.add(ProcessMonitor(ProcessType.MIGRATION, ProcessState.START))

    postUpdate(false)
    postStatesUpdate()
  }

  @Synchronized
  override fun onCancel() {
    debug("Restore start id=$destinationItemId")

    states.add(ProcessMonitor(ProcessType.RESTORE, ProcessState.START))

    postUpdate(false)
    postStatesUpdate()
  }

  @Synchronized
  override fun onDone() {
    debug("Restore success id=$destinationItemId")

    states.add(ProcessMonitor(ProcessType.RESTORE, ProcessState.FINISH))

    postUpdate(false)
    postStatesUpdate()
  }

  @Synchronized
  override fun onStop() {
    debug("Migration success id=$destinationItemId")

    states.add(ProcessMonitor(ProcessType.MIGRATION, ProcessState.FINISH))

    postUpdate(false)
    postStatesUpdate()
  }

  @Synchronized
  override fun onCancel2() {
    debug("backupStart id=$destinationItemId")

    val process = ProcessMonitor(ProcessType.BACKUP, ProcessState.START)
    states.add(process)

    // Only a backup start passes forceCheck, which lets updateBackupInfo fill an empty archiveId
    // from the destination.
    postUpdate(forceCheck = true)
    postStatesUpdate()
  }

  @Synchronized
  override fun onIdle2() {
    debug("hashesStart id=$destinationItemId")

    states.add(ProcessMonitor(ProcessType.HASHES, ProcessState.START))

    postUpdate(false)
    postStatesUpdate()
  }

  @Synchronized
  override fun onStart2() {
    debug("analyzeStart id=$destinationItemId")

    states.add(ProcessMonitor(ProcessType.ANALYZE, ProcessState.START))

    postUpdate(false)
    postStatesUpdate()
  }

  @Synchronized
  override fun onProgress2(progress: BackupProgress) {
    val last = states.last
    // A new ANALYZE PROGRESS entry is appended only when the newest entry is something else, e.g.
    // ANALYZE START; consecutive progress calls then add to that same entry.
    if (last?.processType != ProcessType.ANALYZE || last.processState != ProcessState.PROGRESS) {
      states.add(
        ProcessMonitor(
          ProcessType.ANALYZE,
          ProcessState.PROGRESS
        ))

      postUpdate(forceCheck = false)
    }

    states.last.addProgress(progress)
    postStatesUpdate()
  }

  @Synchronized
  override fun onProgress(progress: BackupProgress) {
    val last = states.last
    if (last?.processType != ProcessType.MIGRATION || last.processState != ProcessState.PROGRESS) {
      states.add(
        ProcessMonitor(
          ProcessType.MIGRATION,
          ProcessState.PROGRESS
        ))

      postUpdate(forceCheck = false)
    }

    states.last.addProgress(progress)
    postStatesUpdate()
  }

  @Synchronized
  override fun onNonFatalError(throwable: Throwable) {
    var exception: Throwable? = throwable
    val message = "backupError id=$destinationItemId $throwable"

    // Unwrapping affects only the logged cause. A WrmBackupException with no cause logs itself, a
    // BackupException logs its cause even when that is null, and observers always receive the
    // original throwable.
    if (exception is WrmBackupException) {
      exception = exception.cause
      if (exception == null) {
        exception = throwable
      }
    } else if (exception is BackupException) {
      exception = exception.cause
    }

    // PermissionsException is logged as a warning without the throwable; every other error goes
    // through error with it.
    if (throwable is PermissionsException) {
      warning(message)
    } else {
      error(throwable, "$message with cause: $exception")
    }

    stopProgressTimer()

    completeBackupState()

    // The failure becomes a BACKUP ERROR entry holding one progress item that carries the
    // throwable.
    val process = ProcessMonitor(ProcessType.BACKUP, ProcessState.ERROR)

    // the exception is carried to observers inside the progress
    val progress = newProgress(BackupProgress.OperationType.BACKUP)
    progress.error = throwable
    process.addProgress(progress)

    postUpdate(forceCheck = false)

    states.add(process)
    postStatesUpdate()
  }

  @Synchronized
  override fun onFatalError(throwable: Throwable) {
    val message = "backupWarning id=$destinationItemId $throwable"
    if (throwable is PermissionsException) {
      warning(message)
    } else {
      error(throwable, message)
    }

    stopProgressTimer()

    completeBackupState()

    // This path ends the backup in PERMISSIONS_REQUIRED rather than ERROR, carrying the throwable
    // the same way.
    val process = ProcessMonitor(ProcessType.BACKUP, ProcessState.PERMISSIONS_REQUIRED)

    val progress = newProgress(BackupProgress.OperationType.BACKUP)
    progress.error = throwable
    process.addProgress(progress)

    postUpdate(forceCheck = false)

    states.add(process)
    postStatesUpdate()
  }

  @Synchronized
  override fun onComplete() {
    debug("hashesSuccess id=$destinationItemId")

    states.add(ProcessMonitor(ProcessType.HASHES, ProcessState.FINISH))

    postUpdate(false)
    postStatesUpdate()
  }

  /**
   * In reportRestoreError, fatal true maps to ERROR and false maps to NON_FATAL_ERROR.
   */
  override fun onFatal(throwable: Throwable) {
    reportRestoreError(throwable, true)
  }

  override fun onWarning(throwable: Throwable) {
    reportRestoreError(throwable, false)
  }

  @Synchronized
  override fun onFailure2(throwable: Throwable) {
    error(throwable, "hashesError id=$destinationItemId")
    val process = ProcessMonitor(ProcessType.HASHES, ProcessState.ERROR)

    val progress = newProgress(BackupProgress.OperationType.HASHES)
    progress.error = throwable
    process.addProgress(progress)

    postUpdate(forceCheck = false)

    states.add(process)
    postStatesUpdate()
  }

  @Synchronized
  override fun onError(throwable: Throwable, fatal: Boolean) {
    error(throwable, "Migration error id=$destinationItemId $throwable")
    // fatal selects ERROR, otherwise NON_FATAL_ERROR, for the MIGRATION entry.
    val process = ProcessMonitor(
      ProcessType.MIGRATION,
      if (fatal) {
        ProcessState.ERROR
      } else {
        ProcessState.NON_FATAL_ERROR
      }
    )

    val progress = newProgress(BackupProgress.OperationType.MIGRATION)
    progress.error = throwable
    process.addProgress(progress)

    postUpdate(forceCheck = false)

    states.add(process)
    postStatesUpdate()
  }

  /**
   * Reports a fatal analyze error; onFailure reports the non-fatal variant.
   */
  override fun onError(throwable: Throwable) {
    reportAnalyzeError(throwable, true)
  }

  @Synchronized
  override fun onFinish() {
    debug("analyzeSuccess id=$destinationItemId")

    states.add(ProcessMonitor(ProcessType.ANALYZE, ProcessState.FINISH))

    postUpdate(false)
    postStatesUpdate()
  }

  override fun observeAccountInfo(accountInfoResolver: AccountInfoResolver): Flowable<AccountInfo> {
    return dashboardStorage.observeAccountInfo(accountInfoResolver)
  }

  /**
   * Subscribes on the io scheduler to this destination's analyzed counts. Each emission replaces
   * cachedResourcesByGroup and stores the sum of the counts as countResourcesToBackUp, e.g. {A=3,
   * B=5} gives 8.
   */
  override fun release() {
    // start watching destination analysis updates
    val watch = backupStateWatcher.getAnalyzedCounters(destinationItemId)
      .subscribeOn(Schedulers.io())

    watch.subscribe(
      { analysesMap ->
        cachedResourcesByGroup.clear()
        cachedResourcesByGroup.putAll(analysesMap)

        // A failure while writing backupInfo is logged and swallowed so the watch keeps running;
        // an error from the counter stream itself ends the watch.
        try {
          backupInfoStorage.observe { backupInfo ->
            backupInfo.countResourcesToBackUp = analysesMap.values.sum()
            backupInfo.updateTime = System.currentTimeMillis()
          }
        } catch (t: Exception) {
          warning("An unexpected exception during updateBackupInfo: $destinationItemId, $t, ignore this and continue watching...")
        }
      },
      {
        error(it,
          "An unexpected exception during watchAnalyzedResourcesToBackup: $destinationItemId, can not continue watching")
      })
  }

  /**
   * Applies the changes inside backupInfoStorage.observe, then calls dashboardStorage.invalidate
   * once observe returns.
   */
  private fun updateBackupInfo(forceCheck: Boolean, resetError: Boolean) {
    backupInfoStorage.observe { backupInfo ->

      if (forceCheck && backupInfo.archiveId.isEmpty()) {
        val archiveId = destinationManager.getDestinationById(destinationItemId).path

        backupInfo.archiveId = archiveId

        val oldUuid = destinationManager.getDestinationById(destinationItemId)
          .id
          .substring(33)

        val uuid = backupInfo.archiveId.substring(33)

        notice("MIGRATION FIXME Setting backupInfo, $oldUuid->$uuid")
      }

      if (resetError) {
        backupInfo.error = ErrorType.NONE
      }

      backupInfo.updateTime = System.currentTimeMillis()
    }.also { dashboardStorage.invalidate() }
  }

  private fun postUpdate(forceCheck: Boolean = false, resetError: Boolean = false) {
    // Hands the storage update to the io scheduler rather than running it inline.
    Schedulers.io().scheduleDirect {
      updateBackupInfo(forceCheck, resetError)
    }
  }

  @Synchronized
  fun onBackupProgress(progress: BackupProgress) {
    val last = states.last
    // On entering backup PROGRESS, the entry is appended, the stall timer started and markStart
    // called on the entry; later progress calls skip all three.
    if (last?.processType != ProcessType.BACKUP || last.processState != ProcessState.PROGRESS) {
      val process = ProcessMonitor(
        ProcessType.BACKUP,
        ProcessState.PROGRESS
      )

      states.add(process)
      postUpdate(false)

      startProgressTimer()

      finishState(process)
    }

    states.last.addProgress(progress)

    // Fresh progress keeps the timer quiet until another full period passes.
    lastProgressTime = System.currentTimeMillis()
    postStatesUpdate()
  }

  @Synchronized
  fun onRestoreProgress(progress: BackupProgress) {
    val last = states.last
    if (last?.processType != ProcessType.RESTORE || last.processState != ProcessState.PROGRESS) {
      states.add(
        ProcessMonitor(
          ProcessType.RESTORE,
          ProcessState.PROGRESS
        ))

      postUpdate(false)
    }

    states.last.addProgress(progress)
    postStatesUpdate()
  }

  @Synchronized
  fun onHashesProgress(progress: BackupProgress) {
    val last = states.last
    if (last?.processType != ProcessType.HASHES || last.processState != ProcessState.PROGRESS) {
      states.add(ProcessMonitor(ProcessType.HASHES,
        ProcessState.PROGRESS))
      postUpdate(false)
    }

    states.last.addProgress(progress)
    postStatesUpdate()
  }

  private fun startProgressTimer() {
    // Cancelling first keeps at most one timer and task alive.
    stopProgressTimer()

    updateTask = object : TimerTask() {
      override fun run() {
        // Locks the tracker so the check and re-emission do not interleave with lifecycle
        // callbacks on other threads.
        synchronized(this@BackupProgressTracker) {
        val now = System.currentTimeMillis()

        // With a 500 ms period, progress last seen at t=1000 is re-emitted by a tick at t=1600 but
        // not by one at t=1400.
        if ((now - lastProgressTime) > updatePeriodMs) {
           // No updates for longer than the update period
            val process = findLastBackupState()
            val progress = process?.lastProgress?.copy()

            if (progress != null) {
              // The copy gets the current time in processedItems and goes back through
              // updateProgress, which routes it by its type. For BACKUP, onBackupProgress then
              // resets lastProgressTime, so the next re-emission waits at least another period.
              progress.processedItems = now
              updateProgress(progress)
            }
        }
        }
      }
    }

    timer = Timer()
    // First run comes after one period, then every updatePeriodMs on the Timer's own thread.
    timer?.scheduleAtFixedRate(updateTask, updatePeriodMs, updatePeriodMs)
  }

  private fun stopProgressTimer() {
    timer?.cancel()
    timer = null

    updateTask?.cancel()
    updateTask = null
  }

  private fun completeBackupState() {
    val process = findLastBackupState()
    process?.resetStart()
  }

  @Synchronized
  private fun postStatesUpdate() {
    // Skips setChanged and the notification when no observer is registered.
    if (getObserverCount() == 0) {
      return
    }

    // Marks the registry changed and then notifies each observer with the live states list.
    setChanged()

    // Tell registered watchers about the update
    notifyObservers(states)
  }

  private fun findLastBackupState(): ProcessMonitor? {
    // Walks from newest to oldest, so the most recent BACKUP PROGRESS entry wins; returns null
    // when none is left in the bounded history.
    val iterator = states.listIterator(states.size)
    while (iterator.hasPrevious()) {
      val item = iterator.previous()
      if (item.processType == ProcessType.BACKUP && item.processState == ProcessState.PROGRESS) {
        return item
      }
    }

    return null
  }

  /**
   * A null argument falls back to the most recent BACKUP PROGRESS entry; if there is none, nothing
   * is marked.
   */
  private fun finishState(state: ProcessMonitor?) {
    var process = state
    if (process == null) {
      process = findLastBackupState()
    }
    process?.markStart()
  }

  @Synchronized
  private fun reportRestoreError(e: Throwable, fatal: Boolean) {
    error(e, "Restore error id=$destinationItemId $e. (${e.cause})")

    val process = ProcessMonitor(
      ProcessType.RESTORE,
      if (fatal) {
        ProcessState.ERROR
      } else {
        ProcessState.NON_FATAL_ERROR
      }
    )

    val progress = newProgress(BackupProgress.OperationType.RESTORE)
    progress.error = e
    process.addProgress(progress)

    postUpdate(forceCheck = false)

    states.add(process)
    postStatesUpdate()
  }

  /**
   * Reports a non-fatal analyze error, which becomes an ANALYZE NON_FATAL_ERROR entry.
   */
  override fun onFailure(throwable: Throwable) {
    reportAnalyzeError(throwable, false)
  }

  @Synchronized
  private fun reportAnalyzeError(e: Throwable, fatal: Boolean) {
    error(e, "analyzeError id=$destinationItemId fatal=$fatal $e")
    val process = ProcessMonitor(
      ProcessType.ANALYZE,
      if (fatal) {
        ProcessState.ERROR
      } else {
        ProcessState.NON_FATAL_ERROR
      }
    )

    val progress = newProgress(BackupProgress.OperationType.ANALYZE)
    progress.error = e
    process.addProgress(progress)

    postUpdate(forceCheck = false)

    states.add(process)
    postStatesUpdate()
  }

  /**
   * Caps the history at 8 entries through add: adding a ninth drops the oldest, so the size stays
   * at 8.
   */
  private class BoundedStateList : LinkedList<ProcessMonitor>() {
    override fun add(element: ProcessMonitor): Boolean {
      if (size >= 8) {
        removeFirst()
      }

      return super.add(element)
    }
  }

  companion object
}
