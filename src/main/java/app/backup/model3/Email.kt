package app.backup.model3

/**
 * Creation time (date received), label (body) and notes (date sent) may be null; type is a plain Int.
 */
interface Email : Identifiable {
    val creationTime: String?

    val type: Int

    val displayLabel: String?

    val notes: String?
}
