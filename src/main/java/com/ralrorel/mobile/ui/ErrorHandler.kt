/*
 * Contract for reporting a throwable with an optional, null-defaulting error action.
 */
package com.ralrorel.mobile.ui

import app.backup.model2.BackupInfoMessage.ErrorAction

interface ErrorHandler {
  fun showError(throwable: Throwable, action: ErrorAction? = null)
}
