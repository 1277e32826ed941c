/*
 * Shows one backup's media in a RecyclerView that the user can switch between a grid and a list,
 * sort by date or size in either direction, and filter by kind or by a deleted-items toggle. Menu
 * and popup clicks either change state on the presenter or change the local layout mode. A mode
 * change runs refreshLayout, which rebuilds the layout manager and creates a fresh adapter before
 * asking the presenter to reload for that mode. The presenter is kept in a shared holder between
 * recreations, while the layout mode and kind filter are carried in the saved-instance bundle.
 * onViewCreated must set up the layout manager and the adapter before presenter.restoreList runs.
 */
package app.media

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import androidx.appcompat.widget.ListPopupWindow as s0_2
import androidx.core.view.ViewCompat as h0_2
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.backup.model3.MediaKind
import app.backups.flow.FilesScenario
import logging.Logger2
import app.media.common.MediaFilter
import app.media.common.MediaFilterFactory
import app.media.common.SortDirection
import app.media.common.SortField
import app.pagination.DetailsModel
import app.restore.ItemClickType
import app.restore.Titled
import app.restore.ViewFactory
import app.restore.ui.AbsBrowseResourcesFragment
import app.ui.list.DividerItemDecoration
import app.util.ViewUtils
import com.ralrorel.cyberb2c.R
import settings.ui.ModeItem
import settings.ui.PopupMenuAdapter

class MediaListFragment : AbsBrowseResourcesFragment<MediaListPresenter, MediaListView, DetailsModel, MediaListItem>(), MediaListView, Titled, ViewFactory {

    private var menu: Menu? = null

    /**
     * Built lazily on first use, once context is available; the same instance is added in list
     * mode and removed in grid mode, and removal relies on it being that same object.
     */
    private val itemDecoration by lazy {
        DividerItemDecoration(
            context = context,
            space = R.dimen.di_list_space,
            listItemHeaderFrame = R.id.texts_frame,
            listItemDescriptionFrame = R.id.texts_frame,
            dividerColorAttr = R.attr.themedDividerColor,
            heightRes = R.dimen.divider_height
        )
    }

    /**
     * Defaults to grid unless onViewCreated finds a value saved under "EXTRA_VIEW"; it drives the
     * menu items, the layout manager, the adapter's view type and presenter.updateList.
     */
    private var viewMode = LayoutMode.GRID

    /**
     * Builds a modal popup with two groups, sort field and sort direction, each preselecting the
     * presenter's current value; picking an entry first dismisses the popup, then calls the
     * matching presenter method.
     */
    private fun showSortMenu(anchor: View) {
        val popup = s0_2(context, null, R.attr.popupMenuStyle)
        val adapter = PopupMenuAdapter(context)
        adapter.addGroup(presenter.sortSpec.field, listOf(
            ModeItem(SortField.DATE, R.string.action_sort_by_date_title),
            ModeItem(SortField.SIZE, R.string.action_sort_by_size_title)
        )) { value ->
            popup.dismiss()
            when (value) {
                SortField.DATE -> presenter.sortByDate()
                SortField.SIZE -> presenter.sortBySize()
                SortField.NAME -> presenter.sortByName()
                else -> {}
            }
        }
        adapter.addGroup(presenter.sortSpec.direction, listOf(
            ModeItem(SortDirection.ASC, R.string.action_sort_asc_title),
            ModeItem(SortDirection.DESC, R.string.action_sort_desc_title)
        )) { value ->
            popup.dismiss()
            when (value) {
                SortDirection.ASC -> presenter.sortAscending()
                SortDirection.DESC -> presenter.sortDescending()
                else -> {}
            }
        }
        popup.setAdapter(adapter)
        popup.setContentWidth(adapter.measureMaxWidth())
        popup.setModal(true)
        popup.setAnchorView(anchor)
        popup.show()
    }

    private fun showGridView() {
        viewMode = LayoutMode.GRID
        refreshLayout()
    }

    private fun showLinearView() {
        viewMode = LayoutMode.LINEAR
        refreshLayout()
    }

    private fun onFilterClick(anchor: View, trigger: View) {
        val popup = s0_2(context, null, R.attr.popupMenuStyle)
        val adapter = PopupMenuAdapter(context)

        // The deleted toggle calls updateRestoreState(true), while the kind filter below calls it
        // with false; that flag is the only difference in how the two groups report a change.
        adapter.addGroup(presenter.grouping, listOf(
            ModeItem(false, R.string.fragment_media_filter_show_deleted_disabled),
            ModeItem(true, R.string.fragment_media_filter_show_deleted_enabled)
        )) { value ->
            popup.dismiss()
            presenter.grouping = value
            presenter.updateRestoreState(true)
        }

        // The null entry stands for all media, with no kind filter.
        adapter.addGroup(presenter.kindFilter, listOf(
            ModeItem(null, R.string.filter_all_media),
            ModeItem(MediaFilter.PHOTO, R.string.filter_photos_only),
            ModeItem(MediaFilter.VIDEO, R.string.filter_videos_only)
        )) { value ->
            popup.dismiss()
            presenter.kindFilter = value
            presenter.updateRestoreState(false)
        }
        popup.setAdapter(adapter)
        popup.setContentWidth(adapter.measureMaxWidth())
        popup.setModal(true)
        popup.setAnchorView(anchor)
        popup.show()
    }

    /**
     * Only the action for the other mode is shown, so the menu offers a switch away from the
     * current layout; while menu is still null, before createMenu, nothing changes.
     */
    private fun updateViewMenuItems() {
        when (viewMode) {
            LayoutMode.GRID -> {
                menu?.findItem(R.id.action_grid_view)?.isVisible = false
                menu?.findItem(R.id.action_list_view)?.isVisible = true
            }
            LayoutMode.LINEAR -> {
                menu?.findItem(R.id.action_grid_view)?.isVisible = true
                menu?.findItem(R.id.action_list_view)?.isVisible = false
            }
            else -> {}
        }
    }

    /**
     * In grid mode the span count comes from a resource integer. For example, with 3 spans a row
     * of view type 2 gets span 3 and fills the whole row, while every other item takes one cell.
     * The divider decoration is removed in grid mode and added in list mode, so dividers appear
     * only between list rows.
     */
    private fun setupLayoutManager() {
        when (viewMode) {
            LayoutMode.GRID -> {
                val spans = context.resources.getInteger(R.integer.media_browser_grid_spans_count)
                val layoutManager = GridLayoutManager(context, spans)
                layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                    // Items of view type 2 take the whole row
                    override fun getSpanSize(position: Int): Int {
                        return if (adapter.getItemViewType(position) == 2) spans else 1
                    }
                })
                setLayoutManager(layoutManager)
                recyclerView.removeItemDecoration(itemDecoration)
            }
            LayoutMode.LINEAR -> {
                setLayoutManager(LinearLayoutManager(context))
                recyclerView.addItemDecoration(itemDecoration)
            }
            else -> {}
        }
    }

    /**
     * Order matters: menu items first, then the layout manager, then a new adapter built for the
     * current mode, and only after that loadData refills it.
     */
    private fun refreshLayout() {
        updateViewMenuItems()
        setupLayoutManager()
        onSortChanged()
        loadData(false)
    }

    /**
     * Runs the base loading first, then passes the current layout mode so the presenter can build
     * items for grid or list.
     */
    override fun loadData(refresh: Boolean) {
        super.loadData(refresh)
        presenter.updateList(refresh, viewMode)
    }

    override fun getMenuResource() = R.menu.fragment_media_list_menu

    /**
     * Replaces the adapter instead of re-sorting in place, so it picks up the presenter's current
     * sortSpec and viewMode. Clicks, long presses and header check clicks are routed to the
     * presenter. The activity's exit shared-element callback is replaced with one built from the
     * new adapter.
     */
    override fun onSortChanged() {
        adapter = MediaListAdapter(context,
            selectedItemsHolder = presenter,
            sort = presenter.sortSpec,
            listViewType = viewMode,
            adapterCallback = { type, item ->
                when (type) {
                    ItemClickType.CLICK -> presenter.onItemSelected(item)
                    ItemClickType.LONG_CLICK -> presenter.onItemLongPressed(item)
                    ItemClickType.CHECK_CLICK -> presenter.toggleHeaderSelection(item)
                    else -> {}
                }
            },
            glideHolder = presenter
        )
        adapter.footer = null
        recyclerView.setAdapter(adapter)
        activity!!.setExitSharedElementCallback(adapter.createTransitionCallback(activity!!))
    }

    override fun hideProgress() {
        Logger2.log("onFinishGet")
        hideLoading()
    }

    /**
     * Each batch is appended through the base addItems with a null second argument.
     */
    override fun setItems(items: List<MediaListItem>) {
        Logger2.log("onNextItems: %s", items.size)
        addItems(items, null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_media_list, container, false)
    }

    override fun showProgress() {
        Logger2.log("onStartGet")
        // No paging footer: every load shows the whole list again, so the rows are cleared first.
        showLoading(null)
    }

    override val title: String? = ""

    /**
     * Reuses the presenter stored under "MediaListPresenter" only when it refers to the same diId,
     * archiveId and sliceId; a presenter for another backup is replaced by a new one that is
     * attached to the holder. The files scenario is set every time, including on a reused
     * presenter.
     */
    override fun initPresenter() {
        var presenter: MediaListPresenter? = presentersHolder.findScreen("MediaListPresenter") as MediaListPresenter?
        if (presenter == null || presenter.isDifferentBackup(diId, archiveId, sliceId)) {
            presenter = MediaListPresenter.newInstance(diId, archiveId, sliceId)
            presentersHolder.attachScreen(presenter)
        }
        val scenario = navigation.getScenario(FilesScenario::class.java, context, fragmentNavigation)
        presenter.setScenario(scenario)
        this.presenter = presenter
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        // Returning early here also guards the activity!! used for the sort anchor.
        if (activity == null) return false
        return when (item.itemId) {
            R.id.action_grid_view -> {
                showGridView()
                true
            }
            R.id.action_list_view -> {
                showLinearView()
                true
            }
            R.id.action_sort -> {
                // Anchors the popup on the menu item's action view when it has one, otherwise on
                // the activity view with the action_sort id.
                val anchor = item.actionView ?: activity!!.findViewById<View>(R.id.action_sort)
                showSortMenu(anchor)
                true
            }
            else -> super.onMenuItemSelected(item)
        }
    }

    /**
     * Reuses convertView only when it is a Spinner tagged "FilterSpinner". Otherwise it inflates
     * the fake-spinner layout, tags it, and wires its click to open the filter popup anchored on
     * itself.
     */
    override fun createView(container: ViewGroup, convertView: View?): View {
        if (convertView is Spinner && convertView.tag == "FilterSpinner") {
            return convertView
        }
        val footer = layoutInflater.inflate(R.layout.fragment_media_list_fake_spinner, container, false)
        footer.tag = "FilterSpinner"
        footer.setOnClickListener { onFilterClick(footer, it) }
        return footer
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the filter's kind, which is null when all media are shown, and the layout mode;
        // onViewCreated reads both keys back.
        val filter = presenter.kindFilter
        outState.putSerializable("EXTRA_FILTER", filter?.kind)
        outState.putSerializable("EXTRA_VIEW", viewMode)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            // The layout mode is restored before setupLayoutManager runs, so the layout manager is
            // built for the saved mode.
            val viewModeExtra = savedInstanceState.getSerializable("EXTRA_VIEW")
            if (viewModeExtra != null) {
                viewMode = viewModeExtra as LayoutMode
            }
        }

        updateViewMenuItems()
        setupLayoutManager()

        presenter.withDestination { }
        // Turns off nested scrolling on the list.
        h0_2.setNestedScrollingEnabled(recyclerView, false)
        // With no bundle or no saved kind, fromKind receives null.
        val filterExtra = savedInstanceState?.getSerializable("EXTRA_FILTER")
        presenter.kindFilter = MediaFilterFactory.fromKind(filterExtra as? MediaKind)

        onSortChanged()
        presenter.restoreList(savedInstanceState)
    }

    override fun createMenu(menu: Menu, inflater: MenuInflater): Boolean {
        this.menu = menu
        inflater.inflate(getMenuResource(), menu)
        updateViewMenuItems()
        return true
    }

    override fun prepareMenu(menu: Menu): Boolean {
        super.prepareMenu(menu)

        // Tints every menu icon with the theme's action-bar icon color, falling back to black when
        // the attribute is missing.
        val color = ViewUtils.getThemeColor(context, R.attr.themedActionBarIconTintColor, Color.BLACK)
        val size = menu.size()
        for (i in 0 until size) {
            menu.getItem(i)?.icon?.setTint(color)
        }
        return true
    }

    companion object {

        /**
         * destinationId goes under "di_id" and backupId under "slice_id", next to "archive_id".
         */
        fun newInstance(destinationId: String, archiveId: String, backupId: Long) = MediaListFragment().also {
            val args = Bundle()
            args.putString("archive_id", archiveId)
            args.putString("di_id", destinationId)
            args.putLong("slice_id", backupId)
            it.arguments = args
        }
    }
}
