package app.backup.model3

/**
 * Identifiable disk exposing a label and a path, either of which may be null.
 */
interface Disk : Identifiable {
    val label: String?
    val path: String?
}
