/*
 * Identifiable item source declaring only the OsFamily enum of four values.
 */
package app.backup.model3

interface OsInfo: ItemSource, Identifiable {
    enum class OsFamily {
        WINDOWS,
        LINUX,
        MAC_OS,
        UNKNOWN
    }
}
