package app.backup.model2

import app.archive.ErrorType
import com.ralrorel.mobile.domain.exception.ArchiveIsLockedException
import com.ralrorel.mobile.domain.exception.NetworkException
import com.ralrorel.mobile.domain.exception.NoSuitableConnectionException
import com.ralrorel.mobile.domain.exception.OutOfDevicesException
import endpoint.EndpointType
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.ConnectException

/** The error state a backup card shows for a failure, and the code its text is chosen by. */
class ErrorInfoTest {

    private fun codeAndType(t: Throwable): Pair<BackupErrorCode, ErrorType> {
        var code: BackupErrorCode? = null
        val info = toErrorInfo(object : ErrorMessageFormatter {
            override fun formatMessage(cause: Throwable, exceptionClass: BackupErrorCode): String {
                code = exceptionClass
                return "text"
            }
        }, t)
        assertEquals("text", info.message)
        return code!! to info.backupInfoError
    }

    @Test
    fun failuresMapToTheirCardStates() {
        assertEquals(BackupErrorCode.NO_CONNECTION to ErrorType.NO_CONNECTION,
            codeAndType(NetworkException(EndpointType.MOBILE, "down", ConnectException())))
        assertEquals(BackupErrorCode.NO_SUITABLE_CONNECTION to ErrorType.NO_SUITABLE_CONNECTION,
            codeAndType(NoSuitableConnectionException("metered")))
        assertEquals(BackupErrorCode.ARCHIVE_IS_LOCKED to ErrorType.ARCHIVE_IS_LOCKED_UNRECOVERABLE,
            codeAndType(ArchiveIsLockedException("locked", false)))
        assertEquals(BackupErrorCode.DEVICE_QUOTA_EXCEEDED to ErrorType.DEVICE_QUOTA_EXCEEDED,
            codeAndType(OutOfDevicesException()))
        assertEquals(BackupErrorCode.UNKNOWN to ErrorType.UNKNOWN, codeAndType(IllegalStateException("x")))
    }

    @Test
    fun withoutFormatterTheFailuresOwnMessageIsShown() {
        assertEquals("boom", toErrorInfo(null, IllegalStateException("boom")).message)
    }
}
