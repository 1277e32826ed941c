/*
 * Cancellation raised when a password prompt for an archive is skipped.
 */
package com.ralrorel.mobile.domain.exception

class PasswordRequestSkippedException(
        private val archiveId: String,
        message: String) : CancelException(message) {

}
