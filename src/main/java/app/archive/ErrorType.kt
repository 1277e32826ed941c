/*
 * Enumerates the error kinds a backup can report. BackupInfo keeps one of them in its error field,
 * and sameContent compares it.
 */
package app.archive

enum class ErrorType
{
            NONE,
            SILENT,
        UNKNOWN,
        INTERRUPTED,
        UNAUTHORIZED,
        ACCOUNT_BLOCKED,
        ARCHIVE_IS_LOCKED_RECOVERABLE,
        ARCHIVE_IS_LOCKED_UNRECOVERABLE,
        NO_CONNECTION,
        NO_SUITABLE_CONNECTION,
        REQUEST_ERROR,
        SERVER_ERROR,
        NO_PASSWORD,
        PERM_REQUIRED,
        DEVICE_QUOTA_EXCEEDED,
        STORAGE_QUOTA_EXCEEDED,
        OUT_OF_FREE_SPACE
}
