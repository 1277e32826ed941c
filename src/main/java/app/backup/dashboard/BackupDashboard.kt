/*
 * Defines the abstract dashboard contract and the ProcessMonitor that tracks one process.
 * ProcessMonitor keeps the most recent BackupProgress snapshots fed through addProgress. From the
 * newest snapshot's completed size and the time since markStart, it derives a throughput rate. The
 * history and the rate are updated together under one lock, and lastProgress reads under the same
 * lock. BackupProgress instances call back into updateProgress through notifyDashboard.
 */
package app.backup.dashboard

import app.backup.model2.ObserverRegistry
import app.model.AccountInfo
import app.model.ResourceKind
import app.statusreporter.AccountInfoResolver
import com.ralrorel.mobile.domain.entity.api.GroupsSelfBrand
import io.reactivex.Flowable
import java.util.LinkedList

abstract class BackupDashboard: ObserverRegistry(), DashboardListener, ProgressObserver,
        ErrorObserver, CompletionListener, ProgressListener {

    public enum class ProcessType {
        UNDEFINED,
        IDLE,
        HASHES,
        ANALYZE,
        BACKUP,
        RESTORE,
        MIGRATION,
        ERROR
    }

    public enum class ProcessState {
        UNDEFINED,
        IDLE,
        START,
        PROGRESS,
        FINISH,
        ERROR,
        NON_FATAL_ERROR,
        PERMISSIONS_REQUIRED,
        PASSWORD_REQUIRED,
        CANCELING
    }

    public class ProcessMonitor(val processType: ProcessType, val processState: ProcessState) {
        private val maxHistory = 20
        private val unsetRate: Long = -1
        private var initialTime: Long = 0
        /**
         * Starting equal to initialTime keeps the rate unset until markStart is called; resetStart
         * returns to that state because initialTime is 0.
         */
        private var startTime: Long = initialTime
        /**
         * Guards history and the rate computed from it.
         */
        private val lock: Any = Any()

        // processed size per second since markStart()
        @Volatile
        public var rate: Long = -1
            private set

        private fun updateRate() {
            // Called only from addProgress, so it always runs while lock is held.
            if (startTime == initialTime || history.isEmpty()) {
                rate = unsetRate
                return
            }

            val lastItem = history.lastOrNull()
            if (null != lastItem) {
                // sumTotals returns cumulative done and total sizes; only the done size is used,
                // so the rate is an average since markStart, not a recent speed.
                val (size, _) = lastItem.sumTotals()
                // The value is scaled to units per second before truncation. For example, 5000
                // done in 2000 ms gives 2500. With no elapsed time, unsetRate is reported.
                val elapsed = System.currentTimeMillis() - startTime
                rate = if (elapsed > 0) (size.toDouble() * 1000 / elapsed).toLong() else unsetRate
            }
        }

        val lastProgress: BackupProgress?
            get() {
                synchronized(lock) {
                    return history.lastOrNull()
                }
            }

        public fun markStart() {
            startTime = System.currentTimeMillis()
        }

        public fun resetStart() {
            startTime = 0
        }

        // keeps only the most recent maxHistory entries
        private val history: LinkedList<BackupProgress> =
                object : LinkedList<BackupProgress>() {
                    override val size: Int
                        get() = super.size

                    override fun contains(element: BackupProgress): Boolean {
                        return super.contains(element)
                    }

                    override fun indexOf(element: BackupProgress): Int {
                        return super.indexOf(element)
                    }

                    override fun add(element: BackupProgress): Boolean {
                        if (size >= maxHistory) {
                            removeFirst()
                        }
                        return super.add(element)
                    }

                    override fun lastIndexOf(element: BackupProgress): Int {
                        return super.lastIndexOf(element)
                    }

                    override fun remove(element: BackupProgress): Boolean {
                        return super.remove(element)
                    }
                }

        fun addProgress(progress: BackupProgress) {
            synchronized(lock) {
                history.add(progress)
                updateRate()
            }
        }

        override fun toString(): String {
            // For example, a BACKUP monitor in ERROR renders as BACKUP:ERROR: followed by the last
            // snapshot's error, or nothing when there is none; other states append the snapshot's
            // toString, or null.
            val lastProgress = lastProgress
            return processType.name + ":" + processState.name + ":" +
                    if (processState == ProcessState.ERROR)
                        "" + (lastProgress?.error ?: "")
                    else
                        "" + lastProgress
        }
    }

    abstract fun newProgress(type: BackupProgress.OperationType): BackupProgress

    abstract fun getAccountInfo(refresh: Boolean, accountInfoResolver: AccountInfoResolver): AccountInfo

    abstract val resourceSizes: Map<ResourceKind, Long>

    abstract fun getSelfBrand(refresh: Boolean, accountInfoResolver: AccountInfoResolver): GroupsSelfBrand

    abstract val currentProcess: ProcessMonitor

    abstract val processes: List<ProcessMonitor>

    abstract fun reset()

    abstract fun cancel()

    abstract fun setLimit(maxItems: Long)

    abstract fun observeByTag(tag: String): Pair<Flowable<ProcessMonitor>, Flowable<BackupProgress>>

    abstract fun setTag(processTag: String)

    abstract val timestamp: Long

    /**
     * Target of BackupProgress.notifyDashboard, which passes the live progress object itself
     * rather than a copy.
     */
    abstract fun updateProgress(progress: BackupProgress)

    abstract fun observeAccountInfo(accountInfoResolver: AccountInfoResolver): Flowable<AccountInfo>

    abstract fun release()
}
