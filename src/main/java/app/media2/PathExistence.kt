package app.media2

/**
 * Represents the existence status of a path.
 */
enum class PathExistence {
    /**
     * The path exists on the primary volume.
     */
    EXISTS_PRIMARY,

    /**
     * The path exists on an external volume.
     */
    EXISTS_EXTERNAL,

    /**
     * The path does not exist.
     */
    UNEXISTS
}
