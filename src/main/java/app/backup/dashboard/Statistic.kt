/*
 * Holds mutable counters for one resource kind inside a BackupProgress and forwards change
 * notifications through it to the dashboard. withProgress copies every counter onto a new instance
 * bound to another owner, which BackupProgress.copy uses to build snapshots. equals and hashCode
 * cover all counters plus resourceKind and resourceSource but not the owner, so a statistic and
 * its snapshot copy compare equal.
 */
package app.backup.dashboard

import app.model.ResourceKind

class Statistic(
        val resourceKind: ResourceKind,
        private val progress: BackupProgress?,
        val resourceSource: ResourceSource = ResourceSource.MOBILE) {

    var sizeDone: Long = 0
    var sizeTotal: Long = 0
    var itemsDone: Long = 0
    var itemsTotal: Long = 0
    var maxSize: Long = 0
    var maxItems: Long = 0
    var itemSizeDone: Long = 0
    var itemSizeTotal: Long = 0
    var message: String = ""
    var state = TransferState.IDLE
    /**
     * Private, so in this class it is only carried across by withProgress and compared in equals
     * and hashCode.
     */
    private var retryCount: Long = 0

    fun withProgress(progress: BackupProgress?): Statistic {
        // A null argument keeps the current owner, so withProgress(null) is a plain copy.
        val result = Statistic(resourceKind, progress ?: this.progress, resourceSource)
        result.sizeTotal = sizeTotal
        result.itemsTotal = itemsTotal
        result.maxSize = maxSize
        result.maxItems = maxItems
        result.message = message
        result.state = state
        result.itemSizeDone = itemSizeDone
        result.retryCount = retryCount
        result.itemSizeTotal = itemSizeTotal
        result.itemsDone = itemsDone
        result.sizeDone = sizeDone

        return result
    }

    /**
     * Reaches the dashboard via the owner's notifyDashboard, which passes the owner itself, not
     * this statistic.
     */
    fun notifyProgress() {
        progress?.notifyDashboard()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Statistic

        if (resourceKind != other.resourceKind) return false
        if (resourceSource != other.resourceSource) return false
        if (sizeTotal != other.sizeTotal) return false
        if (itemsTotal != other.itemsTotal) return false
        if (maxSize != other.maxSize) return false
        if (maxItems != other.maxItems) return false
        if (message != other.message) return false
        if (state != other.state) return false
        if (itemSizeDone != other.itemSizeDone) return false
        if (retryCount != other.retryCount) return false
        if (itemSizeTotal != other.itemSizeTotal) return false
        if (itemsDone != other.itemsDone) return false
        if (sizeDone != other.sizeDone) return false

        return true
    }

    override fun hashCode(): Int {
        var result = resourceKind.hashCode()
        result = 31 * result + resourceSource.hashCode()
        result = 31 * result + sizeTotal.hashCode()
        result = 31 * result + itemsTotal.hashCode()
        result = 31 * result + maxSize.hashCode()
        result = 31 * result + maxItems.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + itemSizeDone.hashCode()
        result = 31 * result + retryCount.hashCode()
        result = 31 * result + itemSizeTotal.hashCode()
        result = 31 * result + itemsDone.hashCode()
        result = 31 * result + sizeDone.hashCode()
        return result
    }

    enum class TransferState {
        IDLE,
        UPLOAD,
        DOWNLOAD
    }

    enum class ResourceSource {
        UNKNOWN,
        MOBILE,
        DESKTOP
    }

    override fun toString(): String {
        // Shows only the kind and item counts; sizes and message are omitted.
        return "Statistic={" + resourceKind.name + " " + itemsDone + "/" + itemsTotal + "}"
    }
}
