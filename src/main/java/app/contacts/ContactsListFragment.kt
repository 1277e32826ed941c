/*
 * Hosts the searchable contact list of one backup slice. It reuses or creates the contacts
 * presenter, builds the RecyclerView with a ContactsAdapter whose clicks go back to the presenter,
 * and answers the presenter's view callbacks for progress, new items and titles. The toolbar
 * search view forwards query changes, submits and closes to the presenter, and its iconified state
 * and query are restored from the presenter each time the menu is prepared. Leaving selection
 * while a search is open clears the search instead.
 */
package app.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import app.backup.model2.toInt
import app.backups.flow.FilesScenario
import logging.Logger2
import app.pagination.DetailsModel
import app.restore.ItemClickType as ClickType
import app.restore.Titled
import app.restore.ui.AbsBrowseResourcesFragment
import app.ui.list.DividerItemDecoration
import app.ui.KeyboardUtils2
import com.ralrorel.cyberb2c.R

class ContactsListFragment : AbsBrowseResourcesFragment<ContactsFragment, ContactsView, DetailsModel, ContactItem>(), ContactsView, Titled {
    private var expandMenuItem: MenuItem? = null
    private var searchMenuItem: MenuItem? = null
    private var searchView: SearchView? = null

    /**
     * Called on every menu preparation, so the expand/collapse action stays hidden.
     */
    private fun hideExpandMenuItem() {
        if (null != expandMenuItem) {
            expandMenuItem!!.setVisible(false)
        }
    }

    /**
     * Both search callbacks return the presenter's result, which tells SearchView whether the
     * event was handled.
     */
    private val searchTextListener: SearchView.OnQueryTextListener =
        object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return presenter.onQuerySubmit(query)
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                return presenter.onQueryChanged(newText)
            }
        }

    private val searchCloseListener: SearchView.OnCloseListener =
        object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                return presenter.onSearchClose()
            }
        }

    /**
     * Does nothing until prepareMenu has stored the menu item and view; when the presenter reports
     * no visible items, the search action is hidden and the keyboard dismissed.
     */
    private fun updateSearchVisibility() {
        if (searchMenuItem != null && null != searchView) {
            val visible = presenter.hasVisibleItems(this.isActive)
            searchMenuItem!!.setVisible(visible)
            if (!visible) {
                KeyboardUtils2.hideKeyboard(requireContext(), searchView)
            }
        }
    }

    /**
     * Despite its name, this only refreshes the title of the given fragment.
     */
    private fun scrollToTop(fragment: ContactsListFragment) {
        fragment.titleHolder.updateTitle()
    }

    /**
     * The presenter serves as both the adapter's selection holder and its GlideHolder; its view
     * state is restored only after adapter, decoration and animator are in place.
     */
    private fun createList(state: Bundle?) {
        setLayoutManager(LinearLayoutManager(requireContext()))
        recyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        presenter.withDestination {}
        setAdapter2(
            ContactsAdapter(
                requireContext(),
                presenter,
                { clickType: ClickType, item: ContactItem ->
                    when (clickType) {
                        // Only plain and long clicks reach the presenter; any other click type is
                        // ignored.
                        ClickType.CLICK -> {
                            presenter.onItemClick(item)
                        }

                        ClickType.LONG_CLICK -> {
                            presenter.onItemLongClick(item)
                        }

                        else -> {}
                    }
                },
                presenter
            )
        )
        // No footer row is used, so showProgress passes null to showLoading.
        adapter.footer = null
        recyclerView.setAdapter(adapter)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                R.dimen.di_list_space,
                R.attr.themedDividerColor,
                R.dimen.divider_height,
                R.id.texts_frame,
                R.id.texts_frame
            )
        )
        recyclerView.setItemAnimator(DefaultItemAnimator())
        presenter.onViewStateRestored(state)
    }

    override fun onViewCreated(view: View, savedState: Bundle?) {
        super.onViewCreated(view, savedState)
        createList(savedState)
    }

    /**
     * A presenter kept in presentersHolder is reused unless it belongs to another destination,
     * archive or slice, in which case a new one replaces it in the holder. The scenario is set on
     * every call, reused or not.
     */
    override fun initPresenter() {
        var presenter = presentersHolder.findScreen("ContactsListPresenter") as ContactsFragment?
        if (presenter == null || (presenter.isDifferentBackup(
                diId, archiveId, sliceId
            ))
        ) {
            presenter = ContactsFragment.create(diId, archiveId, sliceId)
            presentersHolder.attachScreen(presenter)
        }
        presenter.setScenario(
            navigation.getScenario<FilesScenario>(
                FilesScenario::class.java, requireContext(), fragmentNavigation
            )
        )
        this.presenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_contacts_list, container, false)
    }

    override val title: String get() {
        return requireContext().getString(R.string.fragment_contacts_list_title)
    }

    override fun showProgress() {
        Logger2.log("onStartGet")
        showLoading(adapter.footer)
    }

    override fun hideProgress() {
        Logger2.log("onFinishGet")
        hideLoading()
    }

    /**
     * The presenter's restore state is refreshed after the base load, with the same silent flag.
     */
    override fun loadData(isSilently: Boolean) {
        super.loadData(isSilently)
        presenter!!.updateRestoreState(isSilently)
    }

    /**
     * Each batch is handed to addItems, and the title is refreshed afterwards.
     */
    override fun showItems(items: List<ContactItem>) {
        Logger2.log("onNextItems: %s", items.size)
        addItems(items, null)
        titleHolder!!.updateTitle()
    }

    /**
     * Skipped when there is no view; posting defers the title update until the view's queued work
     * runs.
     */
    override fun showTitle() {
        if (view != null) {
            requireView().post(Runnable { this.scrollToTop(this) })
        }
    }

    /**
     * The keyboard is hidden for any menu action; the search item is consumed without further
     * action, and other ids go to the base class.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        KeyboardUtils2.hideKeyboard(requireContext(), searchView)
        val id = item.itemId
        if (id == R.id.expand_collapse) {
            presenter.toggleRefresh()
        } else if (id != R.id.menu_contacts_list_search) {
            return super.onMenuItemSelected(item)
        }
        return true
    }

    /**
     * When the base refuses selection, an open search is closed instead: the query is cleared, the
     * title updated, the keyboard hidden and true returned. An iconified search keeps false, and
     * if no search view was stored yet, the clearing branch runs as well.
     */
    override fun isSelectable(): Boolean {
        val selectable = super.isSelectable()
        if (!selectable) {
            if (searchView != null && searchView!!.isIconified()) {
                return false
            }
            presenter.clearSearchQuery()
            titleHolder.updateTitle()
            KeyboardUtils2.hideKeyboard(requireContext(), searchView)
            return true
        }
        return selectable
    }

    /**
     * The empty message depends on whether the search view is expanded, so an empty search result
     * reads differently from an empty list.
     */
    override fun updateEmptyView(): Boolean {
        if (emptyView is TextView) {
            if (searchView != null && !searchView!!.isIconified()) {
                (emptyView as TextView). setText(R.string.empty_contacts_list_searching_text)
            } else {
                (emptyView as TextView).setText(R.string.empty_contacts_list_text)
            }
        }
        return super.updateEmptyView()
    }

    /**
     * Runs on each menu preparation, storing the item and view fields that the other search
     * helpers check for null.
     */
    override fun prepareMenu(menu: Menu): Boolean {
        val prepareOptionsMenu: Boolean = super.prepareMenu(menu)
        val expandMenuItem: MenuItem = menu.findItem(R.id.expand_collapse)
        val searchMenuItem: MenuItem = menu.findItem(R.id.menu_contacts_list_search)
        val searchView: SearchView = searchMenuItem.getActionView() as SearchView
        this.expandMenuItem = expandMenuItem
        this.searchMenuItem = searchMenuItem
        this.searchView = searchView
        hideExpandMenuItem()
        val query = presenter.searchQuery
        // A null query keeps search collapsed; any stored query, even an empty one, reopens it
        // with the text but without submitting.
        if (null == query) {
            searchView.setIconified(true)
        } else {
            searchView.setIconified(false)
            searchView.setQuery(query, false)
        }
        searchView.setOnQueryTextListener(this.searchTextListener)
        searchView.setOnCloseListener(this.searchCloseListener)
        updateSearchVisibility()
        val view: View? = getView()
        if (view != null) {
            // Leave room in the toolbar for the visible menu icons
            val visibleItemsCount: Int = 1 + (false).toInt() + (presenter.isSelectable).toInt()
            val menuItemHalfSize: Int
            when (visibleItemsCount) {
                1 -> menuItemHalfSize =
                    requireContext().resources.getDimensionPixelSize(R.dimen.toolbar_contacts_icons_width_1_item)

                2 -> menuItemHalfSize =
                    requireContext().resources.getDimensionPixelSize(R.dimen.toolbar_contacts_icons_width_2_items)

                else -> menuItemHalfSize =
                    requireContext().resources.getDimensionPixelSize(R.dimen.toolbar_contacts_icons_width_3_items)
            }
            // The search field may span the fragment width minus the reserved icon space.
            searchView.setMaxWidth(view.width - menuItemHalfSize)
        }
        // Focus is cleared so that preparing the menu does not bring up the keyboard.
        searchView.clearFocus()
        return prepareOptionsMenu
    }

    companion object Factory {
        /**
         * The ids travel under "di_id", "archive_id" and "slice_id"; backupId is stored as the
         * slice id.
         */
        fun newInstance(
            destinationId: String,
            archiveId: String,
            backupId: Long
        ): ContactsListFragment {
            val fragment: ContactsListFragment = ContactsListFragment()
            val args: Bundle = Bundle()
            args.putString("di_id", destinationId)
            args.putString("archive_id", archiveId)
            args.putLong("slice_id", backupId)
            fragment.setArguments(args)
            return fragment
        }
    }
}
