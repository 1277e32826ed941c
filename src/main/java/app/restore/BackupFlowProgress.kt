/*
 * Bundles a progress count, its maximum and a ProgressState type into one value.
 */
package app.restore

data class BackupFlowProgress(val progress: Int, val max: Int, val type: ProgressState)
