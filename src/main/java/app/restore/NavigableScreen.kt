package app.restore

/** A tab screen: whether it fills the width and whether restoring is enabled on it. */
interface NavigableScreen {
    fun isFullWidth(): Boolean

    fun isRestoreEnabled(): Boolean
}
