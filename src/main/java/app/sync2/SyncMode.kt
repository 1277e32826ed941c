/*
 * Two synchronization modes, incremental or full; the enum carries no behavior.
 */
package app.sync2

enum class SyncMode {
    INCREMENTAL,
    FULL
}
