/*
 * Lets the presenter refresh the toolbar and drive progress display, and inherits ErrorHandler.
 */
package webview

import com.ralrorel.mobile.ui.ErrorHandler

interface WebViewContract : ErrorHandler {
    fun refreshToolbar()
    fun resetProgress()
    fun updateProgress(progress: Int)
}
