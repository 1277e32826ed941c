/*
 * Turns a Throwable into error info by handing toErrorInfo a formatter that maps each
 * BackupErrorCode to user-facing text, reading string resources from the given context. The
 * formatter's when is an expression with no else branch, so a new BackupErrorCode value needs its
 * own branch here before the code compiles.
 */
package app.ui

import android.content.Context
import app.backup.model2.BackupErrorCode
import app.backup.model2.ErrorMessageFormatter
import app.backup.model2.toErrorInfo
import com.ralrorel.cyberb2c.R

fun createErrorInfo(context: Context, t: Throwable) = toErrorInfo(object : ErrorMessageFormatter {
    // Only UNKNOWN looks at the throwable itself; every other code returns fixed text whatever the
    // cause.
    override fun formatMessage(cause: Throwable, exceptionClass: BackupErrorCode): String {
        return when (exceptionClass) {
            // Falls back to the class's simple name when the message is null, e.g. a bare
            // IllegalStateException() gives "IllegalStateException".
            BackupErrorCode.UNKNOWN ->
                cause.message ?: cause.javaClass.simpleName

            BackupErrorCode.NO_CONNECTION ->
                ""

            BackupErrorCode.NETWORK_UNKNOWN ->
                context.getString(R.string.network_exception_oops)

            BackupErrorCode.NETWORK_FIXABLE ->
                context.getString(R.string.network_exception_fix)

            BackupErrorCode.NETWORK_RELOAD ->
                context.getString(R.string.network_exception_reload)

            BackupErrorCode.UNAUTHORIZED ->
                context.getString(R.string.unauthorized_exception)

            BackupErrorCode.ACCOUNT_BLOCKED ->
                context.getString(R.string.account_blocked_exception)

            BackupErrorCode.SERVER_503 ->
                context.getString(R.string.server_exception_503)

            BackupErrorCode.DEVICE_QUOTA_EXCEEDED ->
                context.getString(R.string.device_quota_exceeded_exception)

            BackupErrorCode.STORAGE_QUOTA_EXCEEDED ->
                context.getString(R.string.quota_exceeded_exception)

            BackupErrorCode.RESTORE_404 ->
                context.getString(R.string.restore_exception_404)

            BackupErrorCode.ARCHIVE_IS_LOCKED ->
                context.getString(R.string.archive_locked_exception)

            BackupErrorCode.NO_SUITABLE_CONNECTION ->
                context.getString(R.string.card_description_no_suitable_connection)

            BackupErrorCode.OUT_OF_FREE_SPACE ->
                context.getString(R.string.out_of_free_space_exception)
        }
    }
}, t)
