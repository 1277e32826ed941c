/*
 * Contract for turning a throwable and its BackupErrorCode into message text.
 */
package app.backup.model2

interface ErrorMessageFormatter {
    fun formatMessage(cause: Throwable, exceptionClass: BackupErrorCode): String
}
