/*
 * Plain totals filled by BackupProgress.aggregate: the size and item fields are sums over all
 * statistics, while message and item sizes come from a single statistic. toString omits message
 * and resourceSource.
 */
package app.backup.dashboard

class ProgressData {
    var sizeDone: Long = 0
    var sizeTotal: Long = 0
    var itemsDone: Long = 0
    var itemsTotal: Long = 0
    var itemSizeDone: Long = 0
    var itemSizeTotal: Long = 0
    var message: String = ""
    var resourceSource: Statistic.ResourceSource = Statistic.ResourceSource.UNKNOWN

    override fun toString(): String {
        return "ProgressData{" +
                "Items: " + itemsDone + " of " + itemsTotal +
                "; ItemSize: " + itemSizeDone + " of " + itemSizeTotal +
                "; Size: " + sizeDone + " of " + sizeTotal +
                '}'
    }
}
