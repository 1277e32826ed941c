package app.restore

/**
 * Exposes the BackupFlowProgress used by the implementing component.
 */
interface HasStateHolder {
    val stateHolder: BackupFlowProgress?

    /** Whether the main screen shows its floating button for this screen (most don't). */
    val isFloatingButtonVisible: Boolean get() = false

    fun onFloatingButtonClick() {}
}
