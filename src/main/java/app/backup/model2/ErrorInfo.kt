package app.backup.model2

import app.archive.ErrorType
import com.ralrorel.mobile.domain.exception.ArchiveIsLockedException
import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.domain.exception.HttpResponseException
import com.ralrorel.mobile.domain.exception.InvalidZalvaLixException
import com.ralrorel.mobile.domain.exception.NetworkException
import com.ralrorel.mobile.domain.exception.NoSuitableConnectionException
import com.ralrorel.mobile.domain.exception.OutOfDevicesException
import com.ralrorel.mobile.domain.exception.OutOfFreeSpaceException
import com.ralrorel.mobile.domain.exception.OutOfStorageException
import com.ralrorel.mobile.domain.exception.PasswordRequestSkippedException
import com.ralrorel.mobile.domain.exception.PermissionsException
import com.ralrorel.mobile.exception.AccountDisabledException
import java.io.IOException

/**
 * What an error means for the backup state and the user: the first throwable of [t]'s cause chain
 * that is known decides the stored error type and the message kind; the message is [formatter]'s
 * text for that kind (the throwable's own message without a formatter).
 */
fun toErrorInfo(formatter: ErrorMessageFormatter?, t: Throwable): BackupInfoMessage {
    val (cause, code, type) = generateSequence(t) { it.cause }.firstNotNullOfOrNull(::classify)
        ?: Triple(t, BackupErrorCode.UNKNOWN, ErrorType.UNKNOWN)
    val message = formatter?.formatMessage(cause, code) ?: cause.message ?: cause.javaClass.simpleName
    // Errors the user can fix or wait out stay until dismissed; the others hide by themselves.
    val autoHide = type == ErrorType.UNKNOWN || type == ErrorType.SERVER_ERROR || type == ErrorType.REQUEST_ERROR
    return BackupInfoMessage(message, type, BackupInfoMessage.ErrorAction(autoHide))
}

private fun classify(e: Throwable): Triple<Throwable, BackupErrorCode, ErrorType>? = when (e) {
    is InterruptedException -> Triple(e, BackupErrorCode.UNKNOWN, ErrorType.INTERRUPTED)
    is PasswordRequestSkippedException -> Triple(e, BackupErrorCode.UNAUTHORIZED, ErrorType.NO_PASSWORD)
    is NoSuitableConnectionException -> Triple(e, BackupErrorCode.NO_SUITABLE_CONNECTION, ErrorType.NO_SUITABLE_CONNECTION)
    is CancelException -> Triple(e, BackupErrorCode.UNKNOWN, ErrorType.INTERRUPTED)
    is InvalidZalvaLixException -> Triple(e, BackupErrorCode.UNAUTHORIZED, ErrorType.NO_PASSWORD)
    is OutOfStorageException -> Triple(e, BackupErrorCode.STORAGE_QUOTA_EXCEEDED, ErrorType.STORAGE_QUOTA_EXCEEDED)
    is OutOfDevicesException -> Triple(e, BackupErrorCode.DEVICE_QUOTA_EXCEEDED, ErrorType.DEVICE_QUOTA_EXCEEDED)
    is OutOfFreeSpaceException -> Triple(e, BackupErrorCode.OUT_OF_FREE_SPACE, ErrorType.OUT_OF_FREE_SPACE)
    is PermissionsException -> Triple(e, BackupErrorCode.UNKNOWN, ErrorType.PERM_REQUIRED)
    is AccountDisabledException -> Triple(e, BackupErrorCode.ACCOUNT_BLOCKED, ErrorType.ACCOUNT_BLOCKED)
    is ArchiveIsLockedException -> Triple(
        e, BackupErrorCode.ARCHIVE_IS_LOCKED,
        if (e.isRecoverable) ErrorType.ARCHIVE_IS_LOCKED_RECOVERABLE else ErrorType.ARCHIVE_IS_LOCKED_UNRECOVERABLE
    )
    is HttpResponseException -> when {
        e.code == 401 -> Triple(e, BackupErrorCode.UNAUTHORIZED, ErrorType.UNAUTHORIZED)
        e.code == 503 -> Triple(e, BackupErrorCode.SERVER_503, ErrorType.SERVER_ERROR)
        e.code >= 500 -> Triple(e, BackupErrorCode.NETWORK_RELOAD, ErrorType.SERVER_ERROR)
        else -> Triple(e, BackupErrorCode.NETWORK_UNKNOWN, ErrorType.REQUEST_ERROR)
    }
    is NetworkException, is IOException -> Triple(e, BackupErrorCode.NO_CONNECTION, ErrorType.NO_CONNECTION)
    else -> null
}
