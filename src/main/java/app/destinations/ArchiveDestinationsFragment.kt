/*
 * Shows the destinations that hold one archive and lets the user open the archive, toggle an edit
 * mode, or confirm deleting it from a destination. initPresenter reuses or creates the presenter
 * in presentersHolder. onStart then calls loadData, which asks the presenter to updateList. The
 * presenter answers with onStartGet, one showDestinations call per item, and onFinishGet. editMode
 * is the shared state: the adapter is given this fragment as its DestinationListEditor, the menu
 * icon follows it, and it survives recreation through the saved-state bundle. Deletion runs from a
 * confirmation dialog to presenter.removeArchive, and cancelling the progress dialog calls
 * cancelArchiveDelete.
 */
package app.destinations

import android.content.DialogInterface
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.zalvalix.ZalvaLixPresenter
import app.backups.flow.FilesScenario
import app.dialogs.AlertDialogFragment
import app.backup.model2.BackupInfoMessage.ErrorAction as ErrorResolver
import app.backups.flow.MainNavigator
import logging.Logger2
import app.pagination.DetailsModel
import app.restore.ItemClickType as ClickType
import app.restore.HasDisplayMode
import app.restore.ListLayoutMode
import app.restore.Titled
import app.ui.list.DividerItemDecoration
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.domain.exception.NoArchiveFoundException
import com.ralrorel.mobile.ui.AbsListFragment
import java.io.Serializable

class ArchiveDestinationsFragment :
    AbsListFragment<DestinationsListPresenter, DestinationsListView, DetailsModel, DestinationsListItem>(null),
        DestinationsListView,
        Titled,
        HasDisplayMode,
        DestinationListEditor,
        AlertDialogFragment.Listener<Enum<ArchiveDestinationsFragment.DialogId>>,
        DialogInterface.OnCancelListener {

    /**
     * Starts false. It is restored in onViewCreated, flipped by the edit menu item and reset to
     * false when a row is clicked.
     */
    private var editMode = false
    override val displayMode = ListLayoutMode.REGULAR
    lateinit var header: TextView
    lateinit var toolbarProgress: ProgressBar
    override val title: String
        get() = archiveName

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setLayoutManager(LinearLayoutManager(requireContext()))

        toolbarProgress = view.findViewById(R.id.toolbar_progress)

        header = view.findViewById(R.id.caption)
        header.text = resources.getString(R.string.fragment_destinations_caption)

        // A plain CLICK opens the archive and leaves edit mode, then invalidates the menu so the
        // edit icon is redrawn unchecked. ACTION_CLICK goes to the presenter, and any other click
        // type is only logged.
        val listener: (ClickType, DestinationsListItem) -> Unit = { clickType, item ->
            when (clickType) {
                ClickType.CLICK -> {
                    // The screen registered under this tag must already be attached, otherwise the
                    // non-null cast fails.
                    presenter.openArchive(item, presentersHolder.findScreen("ZalvaLixPresenter") as ZalvaLixPresenter<MainNavigator>)
                    editMode = false
                    activity?.invalidateOptionsMenu()
                }
                ClickType.ACTION_CLICK -> {
                    presenter.onDestinationClick(item)
                }
                else -> {
                    Logger2.warning("Unhandled ClickType: [$clickType]")
                }
            }
        }
        // The adapter receives this fragment as its editor and is then also set directly on
        // recyclerView.
        setAdapter2(DestinationListAdapter(requireContext(), this, listener))
        recyclerView.adapter = adapter
        val divider = DividerItemDecoration(
            requireContext(),
            R.dimen.di_list_space,
            R.attr.themedDividerColor,
            R.dimen.divider_height,
            -1,
            -1,
            R.dimen.items_divider_offset,
            0
        )
        recyclerView.addItemDecoration(divider)

        // Only a restored bundle can turn edit mode on, so a fresh fragment always starts outside
        // edit mode.
        editMode = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_EDIT_MODE)

        // The transition name is the archive id, so the shared-element transition postponed in
        // onCreate can match this list.
        ViewCompat.setTransitionName(recyclerView, archiveId)
        startPostponedEnterTransition()
    }

    /**
     * The caption is hidden whenever the base class reports an empty list, so it never shows above
     * the empty view.
     */
    override fun updateEmptyView(): Boolean {
        val isEmpty = super.updateEmptyView()
        header.visibility = if (isEmpty) View.GONE else View.VISIBLE
        return isEmpty
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved through isDestinationEditable, so the value restored in onViewCreated is the
        // current toggle state.
        outState.putBoolean(EXTRA_EDIT_MODE, isDestinationEditable())
    }

    override fun showDestinations(destinationsListItem: DestinationsListItem) {
        Logger2.info("onNextItem: %s", destinationsListItem)
        // Items arrive one at a time and are appended in the order the presenter emits them.
        adapter.addItem(destinationsListItem)
    }

    override fun showRemoveProgress() {
        val message = getString(R.string.fragment_destinations_delete_archive_message)
        // Passing this as the cancel listener routes a cancelled progress dialog to onCancel,
        // which calls cancelArchiveDelete.
        showProgressDialog(message, this)
    }

    override fun hideProgress() {
        super.dismissProgressDialog()
    }

    /**
     * Builds a cancelable delete confirmation. The item id travels as the passenger and comes back
     * in onAlertDialogEvent.
     */
    override fun showDestinationDetails(destinationsListItem: DestinationsListItem) {
        val params = AlertDialogFragment.DialogParams(DialogId.SHOW_DELETE_ARCHIVE_FROM_DESTINATION).apply {
            message = getString(R.string.fragment_destinations_delete_backup_dialog_message)
            positiveText = getString(R.string.fragment_destinations_delete_backup_dialog_remove)
            negativeText = getString(R.string.fragment_destinations_delete_backup_dialog_cancel_button)
            cancelable = true
            passenger = destinationsListItem.id
        }

        val dialog = AlertDialogFragment.FACTORY.create(params)
        fragmentNavigation.showDialog(dialog)
    }

    override fun showError(t: Throwable, errorResolver: ErrorResolver?) {
        // A missing archive is reported only while this fragment is on top; otherwise that error
        // is dropped silently.
        if (t is NoArchiveFoundException) {
            if (isTopFragment) {
                val message = getString(R.string.fragment_destinations_no_archive_error_message)
                showErrorMessage(message)
            }
        } else {
            // Process other errors in the base method.
            super.showError(t, errorResolver)
        }
    }

    override fun onAlertDialogEvent(
        dialogId: Enum<DialogId>,
        dialog: DialogInterface,
        which: AlertDialogFragment.Listener.ButtonType,
        payload: Any?,
        passenger: Serializable?
    ) {
        Logger2.debug("onAlertDialogEvent dialogId=$dialogId, which=$which")
        // Identity comparison works because enum constants are singletons. Only the positive
        // button acts, and the passenger is the String id set in showDestinationDetails.
        if (dialogId === DialogId.SHOW_DELETE_ARCHIVE_FROM_DESTINATION) {
            when (which) {
                AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> {
                    val archiveCloneId = passenger as String
                    presenter.removeArchive(requireContext(), archiveCloneId)
                }
                else -> {
                }
            }
        }
    }

    override fun showRemoveFailed() {
        showMessage(getString(R.string.archive_deletion_failure))
    }

    override fun showRemoveSuccess() {
        showMessage(getString(R.string.fragment_destinations_delete_backup_confirmation))
    }

    /**
     * forceProducePool is ignored, so every call simply asks the presenter to refresh the list.
     */
    override fun loadData(forceProducePool: Boolean) {
        presenter.updateList()
    }

    /**
     * A presenter is looked up by tag. A new one is created and attached when none exists or when
     * updateIds returns true. The scenario is set on both paths before the field is assigned.
     */
    override fun initPresenter() {
        var presenter = presentersHolder.findScreen(DestinationsListPresenter.getTag()!!) as? DestinationsListPresenter

        if (presenter == null || presenter.updateIds(archiveId, archiveName, destinationItemsIds)) {
            presenter = DestinationsListPresenter.newInstance(archiveId, archiveName, destinationItemsIds)
            presentersHolder.attachScreen(presenter)
        }

        presenter.setScenario(navigation.getScenario(FilesScenario::class.java, requireContext(), fragmentNavigation))
        this.presenter = presenter
    }

    /**
     * Reloads on every start, so returning to this screen always triggers updateList.
     */
    override fun onStart() {
        super.onStart()
        loadData(true)
    }

    /**
     * The enter transition is postponed here and started in onViewCreated and onFinishGet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        postponeEnterTransition()
        sharedElementEnterTransition = TransitionInflater.from(requireContext())
            .inflateTransition(android.R.transition.slide_right)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_destinations_list, menu)
    }

    /**
     * The icon follows editMode. The item is shown only while the fragment is active and the
     * toolbar progress is hidden, which is why onStartGet and onFinishGet invalidate the menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val editItem = menu.findItem(R.id.menu_destinations_list_edit)
        val resId: Int = when (isDestinationEditable()) {
            true -> R.drawable.ic_menu_edit_checked_24px
            else -> R.drawable.ic_menu_edit_normal_24px
        }
        val drawable = resources.getDrawable(resId, requireContext().theme)
        editItem.icon = drawable
        editItem.isVisible = isActive && toolbarProgress.visibility != View.VISIBLE
    }

    override fun isDestinationEditable(): Boolean {
        return editMode
    }

    /**
     * notifyDataSetChanged rebinds every row under the new mode, and invalidating the menu swaps
     * the checked and normal icons.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_destinations_list_edit) {
            editMode = !isDestinationEditable()
            adapter.notifyDataSetChanged()
            activity?.invalidateOptionsMenu()
            return true
        }
        return false
    }

    override fun showOpenProgress() {
        toolbarProgress.visibility = View.VISIBLE
    }

    override fun hideOpenProgress() {
        toolbarProgress.visibility = View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_destinations_for_archive_list, container, false)
    }

    /**
     * Claims only dialogs whose id is a constant of DialogId.
     */
    override fun acceptsDialog(d: Enum<*>): Boolean {
        return DialogId.values().any { it == d }
    }

    /**
     * Shows both the toolbar progress and the footer loader, and refreshes the menu so the edit
     * item hides during loading.
     */
    override fun onStartGet() {
        Logger2.info("onStartGet")
        toolbarProgress.visibility = View.VISIBLE
        showLoading(adapter.footer)
        activity?.invalidateOptionsMenu()
    }

    /**
     * Reverses onStartGet and starts the postponed enter transition once the data has loaded.
     */
    override fun onFinishGet() {
        Logger2.info("onFinishGet")
        toolbarProgress.visibility = View.GONE
        hideLoading()
        startPostponedEnterTransition()
        activity?.invalidateOptionsMenu()
    }

    override fun onCancel(dialog: DialogInterface?) {
        presenter.cancelArchiveDelete()
    }

    enum class DialogId {
        SHOW_DELETE_ARCHIVE_FROM_DESTINATION
    }

    companion object {
        /**
         * Bundle key used by onSaveInstanceState and onViewCreated for edit mode.
         */
        private const val EXTRA_EDIT_MODE = "edit_mode"

        /**
         * Constructs a [ArchiveDestinationsFragment].
         *
         * @return the fragment
         */
        fun newInstance(
                archiveId: String,
                archiveName: String,
                destinationsIds: Array<String>
            ): ArchiveDestinationsFragment {
            // Packs the archive id, the archive name and the destination ids into the argument
            // bundle under fixed keys.
            val fragment = ArchiveDestinationsFragment()
            val args = Bundle()
            args.putString("archive_id", archiveId)
            args.putString("archive_name", archiveName)
            args.putStringArray("di_ids", destinationsIds)
            fragment.arguments = args
            return fragment
        }
    }
}
