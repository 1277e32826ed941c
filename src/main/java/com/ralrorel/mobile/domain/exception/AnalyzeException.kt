package com.ralrorel.mobile.domain.exception

/**
 * Open subtype of BackupException, so handlers for backup or backup-restore errors also catch it.
 */
open class AnalyzeException(message: String? = null, cause: Throwable? = null) : BackupException(message, cause)
