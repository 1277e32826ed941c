package app.backup.model3

/**
 * Address, label and notes may be null; type is a plain Int.
 */
interface Email : Identifiable {
    fun getAddress(): String?

    fun getType(): Int

    fun getDisplayLabel(): String?

    fun getNotes(): String?
}
