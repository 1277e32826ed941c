/*
 * Wraps an Email as a selectable, restorable list entry and orders entries by a date picked from
 * the message direction: incoming messages sort by their parsed creation time, and all others by
 * the notes field parsed as an ISO time.
 */
package app.messages

import com.ralrorel.mobile.domain.restore.RestorableRepositoryObject
import app.backup.model2.DateFormatter
import app.backup.model3.Email
import app.model.ResourceKind
import app.selection.SelectableItem
import app.sync.MessageDirection
import java.util.Date

class MessageItem(val message: Email) :
    SelectableItem(restorable = RestorableRepositoryObject(message.itemId, ResourceKind.Messages)),
    Comparable<MessageItem> {
    private val direction = MessageDirection.fromIntValue(message.type)
    private val incomingDate = Date(DateFormatter.parseIsoTime(message.creationTime ?: ""))
    private val outgoingDate = Date(DateFormatter.parseIsoTime(message.notes ?: ""))
    /**
     * Identity key shared by the adapter's list callbacks for both item and content equality.
     */
    val idHash: Int = (this.restorable as RestorableRepositoryObject).repositoryObject.hashCode()

    private fun sortDate(): Date {
        return when (this.direction) {
            MessageDirection.INCOMING -> this.incomingDate
            else -> this.outgoingDate
        }
    }

    /**
     * Chronological order, comparing each side's date as chosen by sortDate.
     */
    override fun compareTo(other: MessageItem): Int =
        this.sortDate().compareTo(other.sortDate())
}
