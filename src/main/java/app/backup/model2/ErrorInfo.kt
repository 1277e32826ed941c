package app.backup.model2

import app.archive.ErrorType
import com.ralrorel.mobile.domain.exception.ArchiveIsLockedException
import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.domain.exception.NetworkException
import com.ralrorel.mobile.domain.exception.NoSuitableConnectionException
import com.ralrorel.mobile.domain.exception.OutOfDevicesException
import com.ralrorel.mobile.domain.exception.OutOfFreeSpaceException
import com.ralrorel.mobile.domain.exception.OutOfStorageException
import com.ralrorel.mobile.domain.exception.PasswordRequestSkippedException
import com.ralrorel.mobile.domain.exception.PermissionsException
import com.ralrorel.mobile.exception.AccountDisabledException
import com.ralrorel.mobile.exception.AuthorizeException
import com.ralrorel.mobile.exception.InvalidCredentialsException
import java.io.IOException

/**
 * What a failure means for the user: its kind for the screens (ErrorType), and a message, from the
 * formatter when one is given (by BackupErrorCode), else the failure's own. The first cause in the
 * chain that is known decides.
 */
fun toErrorInfo(formatter: ErrorMessageFormatter?, t: Throwable): BackupInfoMessage {
    val (type, code) = generateSequence(t) { it.cause }.take(10).map { classify(it) }
        .firstOrNull { it.first != ErrorType.UNKNOWN } ?: (ErrorType.UNKNOWN to BackupErrorCode.UNKNOWN)
    val message = formatter?.formatMessage(t, code) ?: t.message ?: t.javaClass.simpleName
    return BackupInfoMessage(message, type, BackupInfoMessage.ErrorAction(false))
}

private fun classify(t: Throwable): Pair<ErrorType, BackupErrorCode> = when (t) {
    is CancelException, is InterruptedException -> ErrorType.INTERRUPTED to BackupErrorCode.UNKNOWN
    is AccountDisabledException -> ErrorType.ACCOUNT_BLOCKED to BackupErrorCode.ACCOUNT_BLOCKED
    is AuthorizeException, is InvalidCredentialsException -> ErrorType.UNAUTHORIZED to BackupErrorCode.UNAUTHORIZED
    is HttpResponseException -> when (t.code) {
        401 -> ErrorType.UNAUTHORIZED to BackupErrorCode.UNAUTHORIZED
        403 -> ErrorType.ACCOUNT_BLOCKED to BackupErrorCode.ACCOUNT_BLOCKED
        404 -> ErrorType.REQUEST_ERROR to BackupErrorCode.RESTORE_404
        503 -> ErrorType.SERVER_ERROR to BackupErrorCode.SERVER_503
        in 500..599 -> ErrorType.SERVER_ERROR to BackupErrorCode.NETWORK_RELOAD
        else -> ErrorType.REQUEST_ERROR to BackupErrorCode.NETWORK_FIXABLE
    }
    is NetworkException -> ErrorType.NO_CONNECTION to when {
        t.isConnectionFailed -> BackupErrorCode.NO_CONNECTION
        t.isTimeoutError -> BackupErrorCode.NETWORK_RELOAD
        else -> BackupErrorCode.NETWORK_UNKNOWN
    }
    is NoSuitableConnectionException -> ErrorType.NO_SUITABLE_CONNECTION to BackupErrorCode.NO_SUITABLE_CONNECTION
    is ArchiveIsLockedException -> (if (t.isRecoverable) ErrorType.ARCHIVE_IS_LOCKED_RECOVERABLE else ErrorType.ARCHIVE_IS_LOCKED_UNRECOVERABLE) to BackupErrorCode.ARCHIVE_IS_LOCKED
    is OutOfDevicesException -> ErrorType.DEVICE_QUOTA_EXCEEDED to BackupErrorCode.DEVICE_QUOTA_EXCEEDED
    is OutOfStorageException -> ErrorType.STORAGE_QUOTA_EXCEEDED to BackupErrorCode.STORAGE_QUOTA_EXCEEDED
    is OutOfFreeSpaceException -> ErrorType.OUT_OF_FREE_SPACE to BackupErrorCode.OUT_OF_FREE_SPACE
    is PermissionsException -> ErrorType.PERM_REQUIRED to BackupErrorCode.UNKNOWN
    is PasswordRequestSkippedException -> ErrorType.NO_PASSWORD to BackupErrorCode.UNKNOWN
    is IOException -> ErrorType.NO_CONNECTION to BackupErrorCode.NETWORK_UNKNOWN
    else -> ErrorType.UNKNOWN to BackupErrorCode.UNKNOWN
}
