package com.ralrorel.mobile.domain.exception

 /**
  * Defaults its message to "Operation canceled" and extends BackupRestoreException, so
  * backup-restore handlers catch it.
  */
 open class CancelException(message: String = "Operation canceled", cause: Throwable? = null) :
    BackupRestoreException(message, cause)
