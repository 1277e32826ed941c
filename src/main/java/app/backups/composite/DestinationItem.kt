/*
 * Wraps a destination and its backup info for the list, holding the bound card so selection,
 * clearing and refresh reach it. Each call does nothing while no card is bound. createdAt is
 * stamped at construction.
 */
package app.backups.composite

import app.archive.BackupInfo
import app.di.Destination
import com.ralrorel.mobile.ui2.widget.BackupCardView

class DestinationItem(var destinationItem: Destination?, var backupInfo: BackupInfo?) {
    var cardView: BackupCardView? = null
    var createdAt = System.currentTimeMillis()

    fun setSelected(selected: Boolean) {
        cardView?.disableButtons(selected)
    }

    fun clearState() {
        cardView?.enableButtons()
    }

    fun refresh() {
        cardView?.retryIfPaused()
    }

    override fun toString(): String {
        return destinationItem?.name ?: "Fake"
    }
}
