package app.database.cursor

/**
 * Identifiable entity that also carries a label and a description.
 */
interface NamedEntity<out T> : Identifiable<T>
{
    val label: String
    val description: String
}
