package com.ralrorel.mobile.ui

import errors.ErrorAction

/**
 * Error sink where the action is optional.
 */
interface ErrorHandler {
  fun showError(throwable: Throwable, action: ErrorAction? = null)
}
