/*
 * Represents the progress of one operation as per-resource Statistic objects kept in insertion
 * order, plus volatile timing, count and error fields. Statistics are created through
 * getOrCreateStatistic, and each reports changes by calling notifyDashboard, which hands this live
 * object to the owning dashboard's updateProgress. copy produces a detached snapshot. aggregate,
 * sumTotals and firstNamed fold the statistics for display and for ProcessMonitor's rate. The
 * statistics map is guarded by this object's monitor, which putStatistic, copy and the folding
 * methods take.
 */
package app.backup.dashboard

import app.model.ResourceKind

class BackupProgress(val type: OperationType,
                     private val dashboard: BackupDashboard) {

    @Volatile
    var processedItems: Long = 0

    @Volatile
    var startTime: Long = 0

    @Volatile
    var endTime: Long = 0

    @Volatile
    var error: Throwable? = null

    @Volatile
    var currentResource: ResourceKind? = null

    @Synchronized
    fun putStatistic(resourceKind: ResourceKind, statistic: Statistic) {
        if (statistics[resourceKind] != null) {
            // Duplicates are refused rather than replacing a Statistic that was already handed
            // out.
            throw RuntimeException("The Statistic for $resourceKind is already present")
        }
        statistics[resourceKind] = statistic
    }

    fun copy(): BackupProgress {
        val result: BackupProgress = BackupProgress(this.type, this.dashboard)
        result.processedItems = this.processedItems
        result.startTime = this.startTime
        result.endTime = this.endTime
        result.error = this.error
        result.currentResource = this.currentResource

        synchronized(this) {
            for (entry in statistics.entries.iterator()) {
                // Each copied Statistic is rebound to the copy, so notifications from the
                // snapshot's statistics go through the snapshot, not through this object.
                result.statistics[entry.key] = entry.value.withProgress(result)
            }
        }

        return result
    }

    /**
     * Ignores insertion order: the same keys mapped to equal Statistic values compare equal even
     * when inserted in a different order.
     */
    fun <K, V> LinkedHashMap<K, V>.mapsEqual(map2: LinkedHashMap<K, V>): Boolean {

        if (size != map2.size) return false

        for (key in keys) {
            if (!map2.containsKey(key)) return false
            if (this[key] != map2[key]) return false
        }

        return true
    }

    fun notifyDashboard() {
        dashboard.updateProgress(this)
    }

    private val statistics: LinkedHashMap<ResourceKind, Statistic> = LinkedHashMap()

    @Synchronized
    fun getStatistic(resourceKind: ResourceKind): Statistic? {
        return statistics[resourceKind]
    }

    /**
     * Synchronized so the check and the insert happen atomically; the monitor is reentrant, so the
     * nested synchronized calls do not block, and putStatistic cannot throw here.
     */
    @Synchronized
    fun getOrCreateStatistic(resourceKind: ResourceKind, defaultValue: () -> Statistic): Statistic {
        var v: Statistic? = getStatistic(resourceKind)

        if (null == v) {
            v = defaultValue()
            putStatistic(resourceKind, v)
        }

        return v
    }

    /**
     * currentResource is left out here and in hashCode, so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (other is BackupProgress) {
            return ((type == other.type
                            ) && (processedItems == other.processedItems
                            ) && (startTime == other.startTime
                            ) && (endTime == other.endTime
                            ) && (error == other.error
                            ) && this.statistics.mapsEqual((other as BackupProgress).statistics))
        }

        return false
    }

    override fun hashCode(): Int {
        var result: Int
        result = type.hashCode()
        result = 31 * result + processedItems.hashCode()
        result = 31 * result + startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        result = 31 * result + (error?.hashCode() ?: 0)
        result = 31 * result + statistics.hashCode()
        return result
    }

    @Synchronized
    fun aggregate(): ProgressData? {
        if (!statistics.values.isEmpty()) {
            val sum = ProgressData()
            for (s in statistics.values) {
                sum.sizeDone += s.sizeDone
                sum.sizeTotal += s.sizeTotal
                sum.itemsDone += s.itemsDone
                sum.itemsTotal += s.itemsTotal
                // When several statistics carry a message, the last one wins: with A named "a" and
                // B unnamed, message comes from A, while resourceSource, set unconditionally,
                // comes from B.
                if (s.message.isNotEmpty()) {
                    sum.message = s.message
                    sum.itemSizeDone = s.itemSizeDone
                    sum.itemSizeTotal = s.itemSizeTotal
                }
                sum.resourceSource = s.resourceSource
            }
            return sum
        }
        // Null, not an empty ProgressData, signals that no statistic exists yet.
        return null
    }

    /**
     * Returns (sum of sizeDone, sum of sizeTotal); ProcessMonitor uses the first element for its
     * rate.
     */
    fun sumTotals(): Pair<Long, Long> {
        var size: Long = 0
        var total: Long = 0
        synchronized(this) {
            for (stat in statistics.values) {
                size += stat.sizeDone
                total += stat.sizeTotal
            }
        }
        return Pair(size, total)
    }

    /**
     * Unlike aggregate, which keeps the last named statistic, this returns the first.
     */
    val firstNamed: Statistic?
        @Synchronized
        get() {
            for (s in statistics.values) {
                if (s.message.isNotEmpty()) {
                    return s
                }
            }

            return null
        }

    override fun toString(): String {
        val builder: StringBuilder = StringBuilder()
        builder.append("[$startTime, $endTime]")
        builder.append(' ')
        synchronized(this) {
            for (s in statistics.values) {
                builder.append(" ${s.resourceKind}: [${s.itemsDone}/${s.itemsTotal}, ${s.sizeDone}/${s.sizeTotal}]")
                if (s.message.isNotEmpty()) {
                    builder.append(" ${s.message}:\n  ${s.itemSizeDone}, ${s.itemSizeTotal}")
                }
            }
        }
        return builder.toString()
    }

    enum class OperationType {
        UNKNOWN,
        BACKUP,
        RESTORE,
        HASHES,
        ANALYZE,
        MIGRATION
    }
}
