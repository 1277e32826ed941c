package app.backup.model3

/**
 * Emails come back as a Sequence of lists; count is a non-null Long, the group name may be null.
 */
interface ContactGroup: ItemSource, Identifiable {
    fun getEmails(refresh: Boolean, showDeleted: Boolean): Sequence<List<Email>>

    val names: List<String>

    val count: Long

    val groupName: String?
}
