package app.model

/**
 * Available devices platforms.
 *
 */
enum class Platform {
    /**
     * There is no explicit id, so any use of the ordinal shifts if constants are reordered.
     */
    UNKNOWN,
    ANDROID,
    IOS,
    WINDOWS
}
