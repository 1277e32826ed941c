package com.ralrorel.mobile.domain.exception

/**
 * Open base for backup/restore failures caused by inaccessible resources; message optional.
 */
open class ResourceAccessException constructor(message: String? = null) : BackupRestoreException(message)
