/*
 * Tracks the WebView's load progress and uses it to pick the navigation icon and the back-press
 * action. progressValue holds -1 when no load is tracked. updateProgress stores each value and
 * forwards it to the view; at 100 it resets the view and returns to -1.
 */
package webview

import android.os.Bundle
import android.webkit.WebView
import app.backups.flow.SettingsScenario
import app.restore.TaggedBaseView
import com.ralrorel.mobile.ui.IndicatorHolder.IndicatorStyle

class WebViewPresenter : TaggedBaseView<WebViewContract, SettingsScenario>() {

    /**
     * -0x1 is -1, the idle value; isInProgress treats it, like 0, as not loading.
     */
    private var progressValue = -0x1

    init {
        screenName = "WebViewPresenter"
    }

    private val isInProgress: Boolean
        get() = progressValue > 0

    fun initWebView(view: WebView?, bundle: Bundle?) {
        if (bundle == null) {
            // Only a fresh start loads the URL stored by create; otherwise the saved history is
            // restored.
            view?.loadUrl(arguments!!.getString("EXTRA_URL")!!)
        } else {
            view?.restoreState(bundle)
        }
        viewState.refreshToolbar()
    }

    fun stopWebView(view: WebView?) {
        view?.stopLoading()
        viewState.resetProgress()
    }

    fun updateProgress(progress: Int) {
        progressValue = progress
        viewState.updateProgress(progress)
        // For example, 40 keeps the cross showing; 100 hides the bar and drops back to -1, so the
        // arrow returns.
        if (progressValue == 100) {
            viewState.resetProgress()
            progressValue = -0x1
        }
    }

    fun getNavigationIcon(webView: WebView?): IndicatorStyle {
        var style = IndicatorStyle.ARROW
        // With no view, no tracked load (-1), or progress exactly 0 or 100, the arrow is used; any
        // other value gives the cross.
        if (webView != null && isInProgress && progressValue != 100) {
            style = IndicatorStyle.CROSS
        }
        return style
    }

    fun handleBackPress(webView: WebView?): Boolean {
        var handled = false
        if (webView != null) {
            if (!isInProgress) {
                // When not loading, go back in history if possible; otherwise report the press as
                // unhandled so the host acts.
                if (webView.canGoBack()) {
                    webView.goBack()
                    handled = true
                }
            } else {
                stopWebView(webView)
                handled = true
            }
        }
        return handled
    }

    companion object {
        fun create(url: String): WebViewPresenter {
            return WebViewPresenter().apply {
                arguments = Bundle().apply {
                    putString("EXTRA_URL", url)
                }
            }
        }
    }
}
