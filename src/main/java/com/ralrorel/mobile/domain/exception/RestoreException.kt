package com.ralrorel.mobile.domain.exception

/**
 * Open base for restore failures; message and cause both default to null.
 */
open class RestoreException(message: String? = null, cause: Throwable? = null) : BackupRestoreException(message, cause)
