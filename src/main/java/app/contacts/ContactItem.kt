/*
 * Wraps one backup contact as a selectable row that can absorb same-named contacts as inner items,
 * forming a group. addInnerItem merges expansion state and phone entries into the head item.
 * collectUris and allContacts gather avatar URIs and repository objects from the whole group for
 * display and restore.
 */
package app.contacts

import android.telephony.PhoneNumberUtils
import android.view.View
import app.backup.model3.Contact
import app.model.ResourceKind
import com.ralrorel.mobile.domain.restore.RestorableRepositoryObject
import app.selection.SelectableItem
import java.net.URI
import java.util.LinkedList

class ContactItem(
    val contact: Contact
): SelectableItem(restorable = RestorableRepositoryObject(contact.itemId, ResourceKind.Contacts)) {
    var view: View? = null
    private var expanded = false
    private var uri: URI? = null

    val innerItems = LinkedList<ContactItem>()

    private val repositoryObject get() = (restorable as RestorableRepositoryObject).repositoryObject
    /**
     * Inner items' repository objects come first and the head's own object comes last.
     */
    val allContacts get() = innerItems.map { it.repositoryObject } + repositoryObject

    val contactId = (restorable as RestorableRepositoryObject).repositoryObject.hashCode()
    val displayName = contact.displayName ?: ""
    /**
     * Splits on single spaces, so consecutive spaces yield empty words.
     */
    val nameWords by lazy { displayName.split(" ") }

    val phoneNumbers: MutableList<String> = contact.emails.toMutableList()
    /**
     * Evaluated once on first access, so entries that addInnerItem appends after that point are
     * not reflected here.
     */
    val normalizedPhones by lazy { phoneNumbers.map { PhoneNumberUtils.normalizeNumber(it) } }

    /**
     * A URI cached through setUri short-circuits to a one-element list unless force clears it for
     * good. Otherwise inner avatars come first and the own avatar last: two inner items, only one
     * with an avatar, plus an own avatar give two URIs.
     */
    fun collectUris(force: Boolean): List<URI> {
        if (force) {
            uri = null
        }

        uri?.let { return listOf(uri as URI) }

        val result = ArrayList<URI>()

        val innerAvatarIterator = innerItems.iterator()
        while(innerAvatarIterator.hasNext()) {
            val contact = innerAvatarIterator.next()
            val avatarUri = contact.contact.avatarUri
            if (avatarUri != null) {
                result.add(avatarUri)
            }
        }

        contact.avatarUri?.let { result.add(it) }

        return result
    }

    fun setUri(uri: URI?) {
        this.uri = uri
    }

    override fun isExpanded(): Boolean = expanded

    /**
     * Propagates recursively, so the head and every member share one state.
     */
    override fun setExpanded(expanded: Boolean) {
        this.expanded = expanded

        innerItems
            .forEach { it.setExpanded(expanded) }
    }

    fun addInnerItem(innerItem: ContactItem) {
        innerItems.add(innerItem)
        // A group becomes expanded if the head or any member already was; a collapsed head that
        // gains an expanded newcomer expands the whole group.
        this.setExpanded(expanded || innerItems.any { it.isExpanded() })

        // each number is checked against the list as it grows, so duplicates are added only once
        innerItem.phoneNumbers
            .forEach { phoneNumber ->
                val normalized = PhoneNumberUtils.normalizeNumber(phoneNumber)
                if (!containsPhone(this, normalized)) {
                    phoneNumbers.add(phoneNumber)
                }
            }
    }

    companion object {
        /**
         * Compares normalized forms, so "555-0100" and "5550100" count as the same number and are
         * merged only once.
         */
        private fun containsPhone(item: ContactItem, phoneNumber: String): Boolean {
            for (p in item.phoneNumbers) {
                if (PhoneNumberUtils.normalizeNumber(p) == phoneNumber) {
                    return true
                }
            }
            return false
        }
    }
}
