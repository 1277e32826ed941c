package app.messages

import app.backup.model1.BackupItem
import app.backup.model2.DateFormatter
import app.backup.model3.Email
import app.model.ResourceKind
import app.selection.SelectableItem
import app.sync.MessageDirection
import java.util.Date

class MessageItem(val message: Email) :
    SelectableItem(backupItem = BackupItem(message.itemId, ResourceKind.Messages)),
    Comparable<MessageItem> {
    private val direction = MessageDirection.fromType(message.type)
    private val incomingDate = Date(DateFormatter.getRelativeTime(message.creationTime))
    private val outgoingDate = Date(DateFormatter.getRelativeTime(message.notes))
    /**
     * Hash of the backup item id. Different ids can share a hash.
     */
    val idHash: Int = (this.backupItem as BackupItem).id.hashCode()

    private fun sortDate(): Date {
        return when (this.direction) {
            MessageDirection.INCOMING -> this.incomingDate
            else -> this.outgoingDate
        }
    }

    /**
     * Incoming messages sort by the time parsed from address, all others by the time from notes.
     * Equal times compare as 0.
     */
    override fun compareTo(other: MessageItem): Int =
        this.sortDate().compareTo(other.sortDate())
}
