package app.backup.model3

import java.net.URI

/**
 * All contact fields are non-null; getEmails returns a list, possibly empty.
 */
interface Contact : Identifiable {
    fun getEmails(): List<String>

    fun getDisplayName(): String

    fun getPhone(): String

    fun getTitle(): String

    fun getAvatarUri(): URI
}
