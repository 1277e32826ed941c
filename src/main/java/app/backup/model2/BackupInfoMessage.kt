/*
 * Bundles the shown message text, its ErrorType and an ErrorAction, whose only state is whether
 * the message hides itself.
 */
package app.backup.model2

import app.archive.ErrorType

class BackupInfoMessage(
    val message: String,
    val backupInfoError: ErrorType,
    val action: ErrorAction
) {
    open class ErrorAction(private val autoHide: Boolean) {
        val isAutoHide: Boolean
            get() = autoHide
    }

    class AutoHideErrorAction(autoHide: Boolean) : ErrorAction(autoHide)
}
