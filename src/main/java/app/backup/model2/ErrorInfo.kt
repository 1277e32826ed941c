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
import com.ralrorel.mobile.domain.exception.PermissionsException

/**
 * What a failure means for the user: the error state a backup card shows and, with a formatter,
 * the text to show. Without a formatter the text is the failure's own message.
 */
fun toErrorInfo(formatter: ErrorMessageFormatter?, t: Throwable): BackupInfoMessage {
    val (code, type) = classify(t)
    val message = formatter?.formatMessage(t, code) ?: (t.message ?: t.javaClass.simpleName)
    return BackupInfoMessage(message, type, BackupInfoMessage.ErrorAction(false))
}

private fun classify(t: Throwable): Pair<BackupErrorCode, ErrorType> = when (t) {
    is NoSuitableConnectionException -> BackupErrorCode.NO_SUITABLE_CONNECTION to ErrorType.NO_SUITABLE_CONNECTION
    is CancelException -> BackupErrorCode.UNKNOWN to ErrorType.INTERRUPTED
    is NetworkException -> when {
        t.isConnectionFailed -> BackupErrorCode.NO_CONNECTION to ErrorType.NO_CONNECTION
        t.isTimeoutError -> BackupErrorCode.NETWORK_RELOAD to ErrorType.REQUEST_ERROR
        else -> BackupErrorCode.NETWORK_UNKNOWN to ErrorType.REQUEST_ERROR
    }
    is HttpResponseException -> when {
        t.code == 401 -> BackupErrorCode.UNAUTHORIZED to ErrorType.UNAUTHORIZED
        t.code == 403 -> BackupErrorCode.ACCOUNT_BLOCKED to ErrorType.ACCOUNT_BLOCKED
        t.code == 404 -> BackupErrorCode.RESTORE_404 to ErrorType.REQUEST_ERROR
        t.code == 503 -> BackupErrorCode.SERVER_503 to ErrorType.SERVER_ERROR
        t.code >= 500 -> BackupErrorCode.NETWORK_UNKNOWN to ErrorType.SERVER_ERROR
        else -> BackupErrorCode.NETWORK_FIXABLE to ErrorType.REQUEST_ERROR
    }
    is ArchiveIsLockedException -> BackupErrorCode.ARCHIVE_IS_LOCKED to
        if (t.isRecoverable) ErrorType.ARCHIVE_IS_LOCKED_RECOVERABLE else ErrorType.ARCHIVE_IS_LOCKED_UNRECOVERABLE
    is OutOfDevicesException -> BackupErrorCode.DEVICE_QUOTA_EXCEEDED to ErrorType.DEVICE_QUOTA_EXCEEDED
    is OutOfStorageException -> BackupErrorCode.STORAGE_QUOTA_EXCEEDED to ErrorType.STORAGE_QUOTA_EXCEEDED
    is OutOfFreeSpaceException -> BackupErrorCode.OUT_OF_FREE_SPACE to ErrorType.OUT_OF_FREE_SPACE
    is PermissionsException -> BackupErrorCode.UNKNOWN to ErrorType.PERM_REQUIRED
    else -> BackupErrorCode.UNKNOWN to ErrorType.UNKNOWN
}
