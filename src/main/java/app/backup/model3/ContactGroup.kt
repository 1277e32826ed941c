package app.backup.model3

/**
 * Emails come back as a Sequence of lists; count is a non-null Long.
 */
interface ContactGroup: ItemSource, Identifiable {
    fun getEmails(refresh: Boolean, showDeleted: Boolean): Sequence<List<Email>>

    fun getNames(): List<String>

    fun getCount(): Long

    fun getGroupName(): String
}
