package app.restore

/**
 * Exposes the BackupFlowProgress used by the implementing component.
 */
interface HasStateHolder {
    fun getStateHolder(): BackupFlowProgress
}
