/*
 * Runs the screen that lists the backup slices of one archive and shows them through
 * SlicesAdapter. A presenter kept in the presenters holder supplies the data. The presenter calls
 * back into this view through showLoading, hideLoading and showSlices, and those calls toggle the
 * progress views and the recover-all button. A local edit-mode flag drives several things: the
 * delete icons on rows, the menu icon and the recover-all button. The flag survives recreation
 * through the saved state. onViewCreated must run before any presenter callback, because the
 * lateinit views are assigned there.
 */
package app.slices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import app.backups.flow.FilesScenario
import logging.Logger2
import app.pagination.DetailsModel
import app.restore.ItemClickType as ClickType
import app.restore.Titled
import app.restore.ui.AbsBrowseResourcesFragment
import app.selection.SelectableItem
import app.ui.SlideDirection
import app.ui.updateVisibilityWithAnimation
import com.ralrorel.cyberb2c.R
import app.ui.list.DividerItemDecoration

internal class SlicesListFragment : AbsBrowseResourcesFragment<SlicesListPresenter, SlicesListView, DetailsModel, SlicesListItem>(),
    SlicesListView, EditModeProvider, Titled {
    private lateinit var recoverAllButtonContainer: View
    private lateinit var recoverAllButton: View
    private lateinit var toolbarProgress: ProgressBar
    private lateinit var header: TextView
    private lateinit var background: View
    /**
     * Read by the adapter on every bind via isEditMode, and saved under "edit_mode".
     */
    private var editMode = false

    /**
     * Recover-all is hidden while editing and shown again when editing ends.
     */
    private fun updateRecoverAllVisibility() {
        val z = !isEditMode()
        recoverAllButtonContainer.updateVisibilityWithAnimation(z, SlideDirection.UP)
    }

    private fun onRecoverAllClicked(view: View) {
        presenter.restoreLastBackup()
    }

    /**
     * Also updates the recover-all button, so recoverAllButtonContainer must already be assigned.
     */
    private fun setEditMode(value: Boolean) {
        editMode = value
        updateRecoverAllVisibility()
    }

    override fun isEditMode() = editMode

    override val title: String?
        get() = "$archiveName ${getString(R.string.fragment_slices_title)}"

    fun refreshSelection() {

    }

    override fun refreshState() {

    }

    fun selectItem(selectableItem: SelectableItem) {

    }

    /**
     * Reuses the presenter stored under its TAG unless that presenter belongs to another
     * destination or archive. In that case a new one replaces it in the holder. The scenario is
     * set again on every call, whichever presenter is used.
     */
    override fun initPresenter() {
        val h = presentersHolder
        var p = h.findScreen(SlicesListPresenter.TAG) as? SlicesListPresenter
        if (p == null || p.isDifferentArchive(diId, name, archiveId, archiveName)) {
            p = SlicesListPresenter.newInstance(diId, name, archiveId, archiveName)
            h.attachScreen(p)
        }
        p.setScenario(navigation.getScenario(FilesScenario::class.java, requireContext(), fragmentNavigation))
        presenter = p
    }

    override fun updateItems(selectableItems: List<SelectableItem>) {
        super.updateItems(selectableItems)
        // Recover-all is offered only while nothing is selected and the list is not in selection mode.
        val z = (selectableItems.isEmpty() || selectableItems.none { selectableItem: SelectableItem -> selectableItem.isSelected }) &&
                !presenter.isSelectionMode() && presenter.hasSelectableItems()
        recoverAllButtonContainer.updateVisibilityWithAnimation(z, SlideDirection.UP)
    }

    /**
     * Enables recover-all and hides both progress views. hideLoading calls this once loading
     * finishes.
     */
    override fun onProgressStart() {
        recoverAllButton.isEnabled = true
        background.visibility = View.GONE
        toolbarProgress.visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_slices_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val lm = LinearLayoutManager(requireContext())
        initRecyclerView(lm)
        background = view.findViewById(R.id.progress_background)
        toolbarProgress = view.findViewById(R.id.toolbar_progress)
        header = view.findViewById(R.id.caption)
        header.text = getString(R.string.fragment_slices_caption)
        // Plain taps go to the presenter and leave edit mode. Side-icon taps become delete
        // requests.
        adapter = SlicesAdapter(requireContext(), this) { clickType: ClickType, slicesListItem: SlicesListItem ->
            Logger2.debug("onClick: $clickType, $slicesListItem")
            when (clickType) {
                ClickType.CLICK -> {
                    (presenter as SlicesListPresenter).onItemClick(slicesListItem)
                    setEditMode(false)
                    // Rebuilds the menu so the edit icon matches the cleared mode.
                    activity?.invalidateOptionsMenu()
                }
                ClickType.ACTION_CLICK -> presenter.onDeleteClick(slicesListItem)
                else -> {
                    Logger2.error("Unhandled click type: [$clickType]")
                }
            }
        }
        // With the footer cleared, showLoading and addItems below receive null.
        adapter.footer = null
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(DividerItemDecoration(
            requireContext(), R.dimen.di_list_space, R.attr.themedDividerColor,
            R.dimen.divider_height, -1, -1, R.dimen.items_divider_offset, 0))
        recoverAllButtonContainer = view.findViewById(R.id.slices_recover_all_btn_container)
        recoverAllButton = view.findViewById(R.id.slices_recover_all_btn)
        recoverAllButton.setOnClickListener(this::onRecoverAllClicked)
        // Runs after the recover-all views are found, because setEditMode touches them. On a fresh
        // start there is no bundle, so edit mode starts off.
        setEditMode(savedInstanceState != null && savedInstanceState.getBoolean("edit_mode"))
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        // The flag is also passed to the presenter's restore state in loadData.
        loadData(true)
    }

    /**
     * Disables recover-all and shows the progress views. showLoading calls this when loading
     * begins.
     */
    override fun onProgressEnd() {
        recoverAllButton.isEnabled = false
        background.visibility = View.VISIBLE
        toolbarProgress.visibility = View.VISIBLE
    }

    override fun loadData(z: Boolean) {
        super.loadData(z)
        presenter.updateRestoreState(z)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_slices_list, menu)
    }

    /**
     * Only the edit item is handled here. Other items return false so other handlers can process
     * them.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_slices_list_edit) {
            val r = isEditMode()
            setEditMode(!r)
            // Rebinds every row so the delete icons and latest-backup caption follow the new mode.
            adapter.notifyDataSetChanged()
            activity?.invalidateOptionsMenu()
            return true
        }
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val item = menu.findItem(R.id.menu_slices_list_edit)
        item.icon = resources.getDrawable(
            if (isEditMode())
                R.drawable.ic_menu_edit_checked_24px
            else
                R.drawable.ic_menu_edit_normal_24px,
            requireContext().theme
        )
        // The edit item stays hidden while the toolbar progress is visible. That is why
        // showLoading and hideLoading both invalidate the menu.
        item.isVisible = isActive && toolbarProgress.visibility != View.VISIBLE
    }

    override fun hideLoading() {
        Logger2.debug("onFinishGet")
        onProgressStart()
        // Reloads the adapter before finishing the loading state.
        adapter.reload()
        finishLoading()
        activity?.invalidateOptionsMenu()
    }

    override fun showLoading() {
        Logger2.debug("onStartGet")
        onProgressEnd()
        showLoading(adapter.footer)
        activity?.invalidateOptionsMenu()
    }

    override fun showSlices(listItems: List<SlicesListItem>) {
        Logger2.debug("onNextItems: $listItems")
        addItems(listItems, adapter.footer)
        // The title includes archiveName, so it is refreshed after each batch of slices.
        titleHolder.updateTitle()
    }

    override fun showRestoreSelection() {
        showRestoreModeDialog()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("edit_mode", isEditMode())
    }

    companion object Factory {
        /**
         * Stores the destination and archive identifiers in the arguments under these four keys.
         */
        fun newInstance(destinationId: String, destinationName: String, archiveId: String, archiveName: String): SlicesListFragment = SlicesListFragment().apply {
            arguments = Bundle().apply {
                putString("archive_id", archiveId)
                putString("archive_name", archiveName)
                putString("di_id", destinationId)
                putString("name", destinationName)
            }
        }
    }
}
