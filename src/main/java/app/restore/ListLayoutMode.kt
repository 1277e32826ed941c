package app.restore

/**
 * Layout modes reported through HasDisplayMode.displayMode.
 */
enum class ListLayoutMode {
    REGULAR,
    FLAT,
    HIDDEN
}

/** Screens report their navigation visibility as a layout mode (HIDDEN hides it). */
typealias NavVisibility = ListLayoutMode
