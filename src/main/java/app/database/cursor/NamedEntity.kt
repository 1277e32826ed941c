package app.database.cursor

/**
 * Identifiable entity that also carries the name and type of the account it belongs to.
 */
interface NamedEntity<out T> : Identifiable<T>
{
    val accountName: String?
    val accountType: String?
}
