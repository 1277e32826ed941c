/*
 * Failure kinds a backup run can report, from network and connection problems to account, server,
 * quota and disk-space ones.
 */
package app.backup.model2

enum class BackupErrorCode {
    UNKNOWN,
    NETWORK_FIXABLE,
    NETWORK_RELOAD,
    NETWORK_UNKNOWN,
    NO_CONNECTION,
    NO_SUITABLE_CONNECTION,
    UNAUTHORIZED,
    ACCOUNT_BLOCKED,
    ARCHIVE_IS_LOCKED,
    RESTORE_404,
    SERVER_503,
    DEVICE_QUOTA_EXCEEDED,
    STORAGE_QUOTA_EXCEEDED,
    OUT_OF_FREE_SPACE
}
