/*
 * Base class for list screens that are driven by a presenter. It finds a RecyclerView, an empty
 * view and an optional SwipeRefreshLayout in the fragment's view. Paging is steered by the
 * adapter's footer: a swipe calls loadData(true), and reaching the end calls loadData(false) only
 * while the footer still has more. A subclass calls showLoading before a fetch, then addItems and
 * baseFinishGet after it. The scroll position is saved into a PositionHolder presenter in
 * onDestroy and used once by the next finished load.
 */
package com.ralrorel.mobile.ui

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.pagination.DetailsModel
import app.restore.EndlessScrollListener
import app.restore.PositionHolder
import app.restore.ScreenView
import app.restore.TransitionItemAdapter
import app.util.ViewUtils
import logging.Logger2
import com.ralrorel.cyberb2c.R

abstract class AbsListFragment<P : ScreenView<V>, V : PresenterView, N : DetailsModel?, VH : Any>(private val initialNext: N?) :  AbsPresenterFragment<P, V>() {
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            swipeRefreshLayout.setEnabled(
                !loadingMore
                        &&
                        !recyclerView.canScrollVertically(-1)
            )
        }
    }
    protected var loadingMore = false

    /**
     * Set through setAdapter2. Reading it before that throws UninitializedPropertyAccessException,
     * so code that may run earlier checks hasAdapter first.
     */
    lateinit var adapter: TransitionItemAdapter<N, VH, RecyclerView.ViewHolder>

    protected lateinit var swipeRefreshLayout: SwipeRefreshLayout

    lateinit var recyclerView: RecyclerView

    protected lateinit var elScrollListener: ScrollListener

    protected lateinit var emptyView: View

    /**
     * Needs recyclerView, which onViewCreated assigns, so it must run after that. Each call adds
     * one more ScrollListener and keeps any earlier one attached.
     */
    fun setLayoutManager(
        layoutManager: RecyclerView.LayoutManager,
        animator: RecyclerView.ItemAnimator? = DefaultItemAnimator()
    ) {
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.itemAnimator = animator
        elScrollListener = ScrollListener(layoutManager)
        recyclerView!!.addOnScrollListener(elScrollListener as RecyclerView.OnScrollListener)
    }

    fun initRecyclerView(layoutManager: RecyclerView.LayoutManager) = setLayoutManager(layoutManager)

    fun setAdapter2(adapter: TransitionItemAdapter<N, VH, RecyclerView.ViewHolder>) {
        this.adapter = adapter
    }

    /**
     * Only a PositionHolder presenter stores anything. The pair from ViewUtils.getScrollPosition
     * is split: first goes to lastIndex and second to pageIndex, and restoreScrollPosition reads
     * the same two fields.
     */
    fun saveListPosition() {
        if (presenter is PositionHolder) {
            val indexAndOffset = ViewUtils.getScrollPosition(recyclerView)
            (presenter as PositionHolder).lastIndex = indexAndOffset.first
            (presenter as PositionHolder).pageIndex = indexAndOffset.second
        }
    }

    /**
     * A lastIndex of -1 means nothing is saved. After one restore, both fields are reset to -1 and
     * 0, so later loads leave the list where the user put it.
     */
    private fun restoreScrollPosition() {
        if (presenter !is PositionHolder) return
        val positionHolder = presenter as PositionHolder
        if (positionHolder.lastIndex != -1) {
            // Clamps the saved index to itemCount. For example, a saved index of 40 with 25 items
            // gives 25. Only the scrollToPosition branch uses it.
            val lastIndex = Math.min(positionHolder.lastIndex, adapter.itemCount)
            var offset = positionHolder.pageIndex
            val indexAndOffsetNew = ViewUtils.getScrollPosition(recyclerView)
            // The offset becomes the saved second value minus the current second value. For
            // example, saved 900 and now 300 gives scrollBy(0, 600).
            offset -= indexAndOffsetNew.second
            val rvLayoutManager: RecyclerView.LayoutManager? = recyclerView!!.layoutManager
            // Linear and grid managers are moved by the pixel offset. Any other kind of manager
            // jumps to the clamped index instead.
            if (rvLayoutManager is LinearLayoutManager || rvLayoutManager is GridLayoutManager) {
                recyclerView!!.scrollBy(0, offset)
            } else {
                recyclerView!!.scrollToPosition(lastIndex)
            }
            positionHolder.lastIndex = -1
            positionHolder.pageIndex = 0
        }
    }

    fun hasAdapter(): Boolean {
        return ::adapter.isInitialized
    }
    /**
     * Shows emptyView only when the adapter is empty, and returns that same flag to the caller.
     */
    protected open fun updateEmptyView(): Boolean {
        val isEmpty = adapter.isEmpty
        emptyView!!.visibility = if (isEmpty) View.VISIBLE else View.GONE
        return isEmpty
    }

    /**
     * Stops the refresh spinner and sets the empty view first. An empty adapter then gets
     * initialNext as its footer, so ScrollListener can still ask for a page. Scroll restoration
     * runs only after the items are in place, and it consumes the saved position. flags go
     * unchanged to titleHolder.updateTitle.
     */
    protected fun baseFinishGet(flags: Int = TitleUpdater.both) {
        swipeRefreshLayout!!.isRefreshing = false
        updateEmptyView()
        if (adapter.isEmpty) {
            adapter.footer = initialNext
        }
        restoreScrollPosition()
        titleHolder.updateTitle(flags)
    }

    protected fun finishLoading() = baseFinishGet()

    open fun hideLoading() = finishLoading()

    /**
     * The footer is replaced before the items are added. A null next leaves no footer, which makes
     * ScrollListener stop requesting pages.
     */
    protected fun addItems(items: List<VH>, next: N?) {
        adapter.footer = next
        adapter.differ.addAll(items)
    }


    /**
     * A null next, or one without more pages, means a fresh load: items are cleared and the
     * spinner is shown. A next that has more pages is an append, so the existing items stay. The
     * empty view is hidden in both cases.
     */
    protected fun showLoading(next: DetailsModel?) {
        if (next == null || !next.hasMore()) {
            adapter.clearItems()
            swipeRefreshLayout!!.isRefreshing = true
        }
        emptyView!!.visibility = View.GONE
    }

    override fun onActivated(activated: Boolean) {
        super.onActivated(activated)
        titleHolder.updateTitle()
    }

    /**
     * Saves the position before super.onDestroy calls presenter.destroyView, so the presenter
     * still holds the values when the next view is created.
     */
    override fun onDestroy() {
        saveListPosition()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layout: SwipeRefreshLayout? = view.findViewById(R.id.swipe_refresh)
        val rv: RecyclerView? = view.findViewById(R.id.res_list)
        // A layout without R.id.res_list gets a detached RecyclerView. That keeps the lateinit
        // field set, but the view is never shown.
        recyclerView = rv ?: RecyclerView(requireContext())
        emptyView = view.findViewById(R.id.empty_view)
        // If main layout not refresh layout then disable refreshing.
        if (layout == null) {
            swipeRefreshLayout = SwipeRefreshLayout(requireContext())
            swipeRefreshLayout.setEnabled(false)
        } else {
            swipeRefreshLayout = layout
            // A swipe is a full reload, so it calls loadData(true).
            swipeRefreshLayout.setOnRefreshListener { loadData(true) }
        }
    }

    inner class ScrollListener(layoutManager: RecyclerView.LayoutManager) :
        EndlessScrollListener(layoutManager) {
        /**
         * Asks for the next page only when the footer exists and reports hasMore. A null footer,
         * left by addItems with a null next, ends paging.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            Logger2.log("onLoadMore %s %s", page, totalItemsCount)
            val footer = adapter.footer
            if (footer != null && footer.hasMore()) {
                loadData(false)
            } else {
                Logger2.log("onLoadMore skip")
            }
        }
    }

    /**
     * reload is true for a swipe, meaning start over, and false from ScrollListener, meaning load
     * the next page.
     */
    abstract fun loadData(reload: Boolean)
    companion object
}
