/*
 * BackupException subtype with a message and an optional cause, which defaults to null.
 */
package com.ralrorel.mobile.domain.wrm.backup

import com.ralrorel.mobile.domain.exception.BackupException

class WrmBackupException(message: String, cause: Throwable? = null): BackupException(message, cause) {
}
