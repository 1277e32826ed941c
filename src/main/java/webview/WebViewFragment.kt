/*
 * Hosts a WebView whose page loading and back handling are delegated to a WebViewPresenter. create
 * puts the title and URL in the arguments, and initPresenter builds the presenter from that URL.
 * onViewCreated configures the WebView, then hands it to presenter.initWebView, which loads the
 * page or restores it. Progress flows from the chrome client into the presenter, which calls back
 * updateProgress or resetProgress here. The WebView reference is null before onViewCreated and
 * after onDestroyView, and presenter calls that get null fall back to defaults.
 */
package webview

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.backups.flow.SettingsScenario
import app.restore.HasDisplayMode
import app.restore.ListLayoutMode
import com.ralrorel.mobile.ui.BackHandler
import app.restore.Titled
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.AbsPresenterFragment
import com.ralrorel.mobile.ui.ExpandableList
import com.ralrorel.mobile.ui.ExpandableList.ExpandMode
import com.ralrorel.mobile.ui.IndicatorHolder
import com.ralrorel.mobile.ui.IndicatorHolder.IndicatorStyle

class WebViewFragment :

    AbsPresenterFragment<WebViewPresenter, WebViewContract>(),

    WebViewContract,
    Titled,
    ExpandableList,
    IndicatorHolder,
    BackHandler,
    HasDisplayMode
{
    private var webView: WebView? = null
    private lateinit var progress: ProgressBar

    // This is a fixed value, so displayMode always reports HIDDEN; the expand and toolbar flags
    // below are also constant.
    private val toolbarState = ListLayoutMode.HIDDEN

    private val expandState = ExpandMode.COLLAPSE
    private val showToolbar = true

    // Throws if the fragment was built without create, because both the arguments and EXTRA_NAME
    // are force-unwrapped.
    override val title: String
        get() = arguments!!.getString("EXTRA_NAME")!!

    override val expandMode: ExpandMode?
        get() = expandState

    override val displayMode: ListLayoutMode
        get() = toolbarState

    override val isSelectable2: Boolean
        get() = showToolbar

    // Recomputed from the presenter's progress state on each read; while webView is null it is
    // always ARROW.
    override val indicatorStyle: IndicatorStyle
        get() = presenter.getNavigationIcon(webView)

    override var isExpanded: Boolean = false
        private set

    override fun refreshToolbar() {
        titleHolder.updateTitle()
    }

    override val isCollapsible: Boolean
        get() = true

    override val selectedPosition: Int
        get() = pageProgress

    override var itemCount: Int = 0
        private set

    override fun initPresenter() {
        // Force-unwrapped, so a missing EXTRA_URL fails here; the presenter keeps its own copy of
        // the URL in its arguments.
        val url = arguments!!.getString("EXTRA_URL")!!
        presenter = WebViewPresenter.create(url).also {
            it.setScenario(navigation.getScenario(SettingsScenario::class.java, context, fragmentNavigation))
        }
    }

    override fun setAllExpanded(isExpanded: Boolean) {
        this.isExpanded = isExpanded
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_webview, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progress = view.findViewById(R.id.toolbar_progress)
        webView = view.findViewById(R.id.web_view)
        val settings = webView?.settings
        // Serves cached resources when they exist, even expired ones, and uses the network only
        // otherwise.
        settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        settings?.javaScriptEnabled = true
        webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Fires for failing subresources as well as the main page, so one page can show
                // several messages.
                showErrorMessage(error.description.toString())
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // The default returns false, so every link loads inside this WebView.
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                presenter.updateProgress(newProgress)
            }
        }
        // Runs after both clients are attached so the first load reports progress; a saved bundle
        // restores history instead of reloading.
        presenter.initWebView(webView, savedInstanceState)
    }

    override fun updateProgress(progress: Int) {
        this.progress.visibility = View.VISIBLE
        this.progress.progress = progress
        titleHolder.updateTitle()
    }

    override fun resetProgress() {
        hideProgress()
        titleHolder.updateTitle()
    }

    override fun onResume() {
        webView?.onResume()
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the back/forward list into outState; it returns as savedInstanceState for
        // presenter.initWebView to restore.
        webView?.saveState(outState)
    }

    override fun onDestroyView() {
        // Destroyed and then nulled, so later back presses return false and the indicator reads
        // ARROW.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    // False leaves the press to the host, for example when there is no history.
    override fun onBackPressed(): Boolean = presenter.handleBackPress(webView)

    fun hideProgress() {
        progress.visibility = View.GONE
    }

    private var pageProgress = 0

    companion object {
        /**
         * The only shown way to supply EXTRA_NAME and EXTRA_URL, which title and initPresenter
         * require.
         */
        fun create(name: String, url: String): WebViewFragment {
            return WebViewFragment().apply {
                arguments = Bundle().apply {
                    putString("EXTRA_NAME", name)
                    putString("EXTRA_URL", url)
                }
            }
        }
    }
}
