/*
 * Outcome values for a restore: restored, skipped or failed.
 */
package app.restore2

enum class RestoreResult {
    RESTORED, SKIPPED, FAILED
}
