package app.restore

/**
 * A screen of a navigation section that tells how it is laid out: across the whole width, and
 * whether it may restore its earlier state.
 */
interface NavigableScreen {
    fun isFullWidth(): Boolean

    fun isRestoreEnabled(): Boolean
}
