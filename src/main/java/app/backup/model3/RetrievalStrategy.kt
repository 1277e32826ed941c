/*
 * Three fetch modes passed to list and lookup calls; Computer and Device default to REFRESH.
 */
package app.backup.model3

enum class RetrievalStrategy {
    ONLY_CACHED_WITH_NULL,
    CACHED_REFRESH_IF_NULL,
    REFRESH
}
