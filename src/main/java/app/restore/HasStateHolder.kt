/*
 * A contract for screens that expose an optional backup flow progress.
 */
package app.restore

interface HasStateHolder {
    val stateHolder: BackupFlowProgress?
}
