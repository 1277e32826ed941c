package app.restore

/**
 * Layout modes reported through HasDisplayMode.displayMode.
 */
enum class ListLayoutMode {
    REGULAR,
    FLAT,
    HIDDEN
}
