/*
 * Selects a RestoreOperation pass: counting totals or actually restoring.
 */
package app.restore2

enum class RestoreStage {
    RESTORE,
    TOTALS_CALCULATION
}
