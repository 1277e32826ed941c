package com.ralrorel.mobile.domain.exception

/**
 * Middle layer between BackupRestoreException and backup errors such as AnalyzeException and
 * OutOfDevicesException.
 */
open class BackupException(message: String? = null, cause: Throwable? = null) : BackupRestoreException(message, cause)
