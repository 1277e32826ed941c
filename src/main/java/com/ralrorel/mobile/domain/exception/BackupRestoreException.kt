package com.ralrorel.mobile.domain.exception

 /**
  * Open root of the backup and restore exception tree; message and cause are both optional.
  */
 open class BackupRestoreException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
