/*
 * Wraps one message-thread group as a selectable restore item of kind Messages, deriving its key,
 * comma-joined participants, title and time fields from the group.
 */
package app.messages

import android.Manifest
import android.content.ContentResolver
import com.ralrorel.mobile.domain.restore.RestorableRepositoryObject
import app.backup.model3.ContactGroup
import com.tbruyelle.rxpermissions2.RxPermissions as b_2
import app.model.ResourceKind
import app.selection.SelectableItem
import app.backup.model2.DateFormatter
import app.backup.model2.RecipientsResolver

class ThreadItem(private val messageThread: ContactGroup, rxPermissions: b_2,
                 contentResolver: ContentResolver) :
    SelectableItem(restorable = RestorableRepositoryObject(messageThread.itemId, ResourceKind.Messages)) {

    val key = (restorable as RestorableRepositoryObject).repositoryObject.hashCode()

    val participants = messageThread.names.joinToString(separator = ", ")

    /**
     * Lazy, so the contacts-permission check and recipient lookup run only when this is first
     * read, not when the item is built.
     */
    val contactsSource by lazy {
        RecipientsResolver.resolveRecipients(rxPermissions.isGranted(Manifest.permission.READ_CONTACTS), contentResolver,
                participants)
    }

    /**
     * A group with no name shows "-".
     */
    val title = messageThread.groupName ?: "-"

    /**
     * Lazy so it reads timestamp only after it is set; an eager initializer here would run before
     * timestamp below and see zero.
     */
    val formattedTime by lazy { DateFormatter.formatHumanTime(timestamp) }

    val timestamp = messageThread.count

    val time by lazy { timestamp }
}
