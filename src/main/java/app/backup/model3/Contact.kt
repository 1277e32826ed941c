package app.backup.model3

import java.net.URI

/**
 * Name, phone, title and avatar may be null; emails is a list, possibly empty.
 */
interface Contact : Identifiable {
    val emails: List<String>

    val displayName: String?

    val phone: String?

    val title: String?

    val avatarUri: URI?
}
