package app.backup.model3

/**
 * Identifiable disk exposing a label and a path, both non-null strings.
 */
interface Disk : Identifiable {
    fun getLabel(): String
    fun getPath(): String
}
