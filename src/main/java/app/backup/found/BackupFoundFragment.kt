/*
 * Shows the screen where the user chooses what to do about a backup found at a destination. The
 * presenter supplies a fixed list of choices, and a tap on a row goes back to it through
 * onListItemClick. The delete confirmation dialog reports its answer through onAlertDialogEvent.
 * showProgress and hideProgress switch a progress overlay on and off. initPresenter keeps the
 * presenter held in presentersHolder between view recreations and replaces it only when the
 * destination arguments differ. onViewCreated must bind the views and the adapter before
 * presenter.restoreView, because that call at once pushes the list and may show progress.
 */
package app.backup.found

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat as h0_2
import androidx.recyclerview.widget.LinearLayoutManager
import app.backups.flow.BackupFlowPresenter
import app.dialogs.AlertDialogFragment
import logging.Logger
import app.pagination.DetailsModel
import app.restore.HasDisplayMode
import app.restore.ItemClickType
import app.restore.ListLayoutMode
import app.restore.Titled
import app.ui.list.DividerItemDecoration
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.AbsListFragment
import com.ralrorel.mobile.ui.BackHandler
import com.ralrorel.mobile.ui.ExpandableList
import com.ralrorel.mobile.ui.IndicatorHolder
import com.ralrorel.mobile.ui2.backups.choose.FromWhere
import java.io.Serializable

class BackupFoundFragment : AbsListFragment<BackupFoundPresenter, BackupFoundView, DetailsModel, BackupFoundListItem>(null),
    BackupFoundView, ExpandableList, Titled,
    IndicatorHolder, BackHandler, HasDisplayMode, AlertDialogFragment.Listener<Enum<BackupFoundFragment.DialogId>> {
    /**
     * Constant style returned by indicatorStyle, so the screen always shows a cross indicator.
     */
    private val closeButtonType: IndicatorHolder.IndicatorStyle = IndicatorHolder.IndicatorStyle.CROSS
    /**
     * Holds only the flag passed to setAllExpanded and read back by isExpanded; it is not tied to
     * the progress views.
     */
    private var progressShown: Boolean = false
    private lateinit var captionView: TextView
    private lateinit var backgroundView: View
    private lateinit var progressView: ProgressBar

    /**
     * Read once, on first use, from the bundle written by newInstance; requireArguments throws
     * without arguments, and the non-null cast throws if the key is absent.
     */
    private val fromWhere: FromWhere by lazy { requireArguments().getSerializable("from_where") as FromWhere }

    override val isExpanded: Boolean
        get() = progressShown

    override val expandMode: ExpandableList.ExpandMode
        get() = ExpandableList.ExpandMode.COLLAPSE

    override val displayMode: ListLayoutMode
        get() = ListLayoutMode.HIDDEN

    override val isCollapsible: Boolean
        get() = true

    override val isSelectable2: Boolean
        get() = true

    /**
     * Fixed at 0 whatever the list holds.
     */
    override val selectedPosition: Int
        get() = 0

    /**
     * Back is handed to the flow presenter, which goes back to the destination choice for this
     * screen's fromWhere.
     */
    override fun onBackPressed(): Boolean {
        return presenter.canOpenFrom()
    }

    /**
     * Only records the flag; nothing is redrawn here.
     */
    override fun setAllExpanded(allExpanded: Boolean) {
        progressShown = allExpanded
    }

    /**
     * Reports 0 regardless of how many rows the adapter holds.
     */
    override val itemCount: Int
        get() = 0

    /**
     * Nothing to fetch here; the rows come from presenter.restoreView at the end of onViewCreated.
     */
    override fun loadData(isVisible: Boolean) {
        //nothing
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(context)
        setLayoutManager(layoutManager)
        captionView = view.findViewById(R.id.caption)
        backgroundView = view.findViewById(R.id.progress_background)
        progressView = view.findViewById(R.id.progress)
        // Only ItemClickType.CLICK reaches the presenter; every other click type is dropped.
        adapter = BackupFoundAdapter(context, callback = { clickType, item ->
            when (clickType) {
                ItemClickType.CLICK -> {
                    presenter.onListItemClick(item)
                }
                else -> {
                    //nothing
                }
            }
        })
        // With a null footer, restoreBackupList and showBackups pass null to showLoading and
        // addItems.
        adapter.footer = null
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                R.dimen.di_list_space,
                R.attr.themedDividerColor,
                R.dimen.divider_height,
                R.id.texts_frame,
                R.id.texts_frame
            )
        )
        // Turns off nested scrolling on the list, so it does not take part in nested scrolling
        // with a parent.
        h0_2.setNestedScrollingEnabled(recyclerView, false)

        // Prefers archiveName and falls back to migrationArchiveName when it is empty; for
        // example, archiveName "" and migrationArchiveName "Old" puts "Old" in the caption next to
        // the destination name.
        val oldName = if (archiveName.isEmpty()) migrationArchiveName else archiveName
        val sb = context.getString(R.string.fragment_backup_found_caption, oldName, name)
        captionView.text = sb

        // Must stay last: it calls restoreBackupList, showBackups and maybe showProgress, which
        // need the adapter and the lateinit views assigned above.
        presenter.restoreView(savedInstanceState)
    }

    override val indicatorStyle: IndicatorHolder.IndicatorStyle
        get() = closeButtonType

    override val title: String
        get() = getString(R.string.fragment_backup_found_title)

    /**
     * Called first by loadResolveTypes, before the rows are added, and passes the null footer set
     * in onViewCreated.
     */
    override fun restoreBackupList() {
        showLoading(adapter.footer)
    }

    /**
     * Hides both the dimming background and the spinner; called when delete or browse finishes.
     */
    override fun hideProgress() {
        backgroundView.visibility = View.GONE
        progressView.visibility = View.GONE
    }

    /**
     * Reacts only to the positive and negative buttons of the delete dialog; any other button type
     * is ignored.
     */
    override fun onAlertDialogEvent(
        dialogId: Enum<DialogId>,
        dialog: DialogInterface,
        which: AlertDialogFragment.Listener.ButtonType,
        indexes: Any?,
        extra: Serializable?
    ) {
        Logger.debug("onAlertDialogEvent dialogId=$dialogId, which=$which")
        when (dialogId) {
            DialogId.SHOW_DELETE_BACKUP_DIALOG -> {
                when (which) {
                    AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE -> presenter.onDeleteButtonClick()
                    AlertDialogFragment.Listener.ButtonType.BUTTON_NEGATIVE -> presenter.onDeleteCancelled()
                    else -> {}
                }
            }
        }
    }

    /**
     * Reuses the presenter found under BackupFoundPresenter.tag unless none exists or
     * hasDestinationChanged reports a difference. archiveName is not among the compared values, so
     * a change in it alone keeps the old presenter.
     */
    override fun initPresenter() {
        var presenter: BackupFoundPresenter? =
            presentersHolder.findScreen(BackupFoundPresenter.tag) as BackupFoundPresenter?
        if (presenter == null || presenter.hasDestinationChanged(
                diId,
                name,
                archiveId,
                migrationArchiveId,
                migrationArchiveName,
                fromWhere
            )
        ) {
            presenter = BackupFoundPresenter.newInstance(
                diId, name, archiveId,
                migrationArchiveId, archiveName, migrationArchiveName, fromWhere
            )
            presentersHolder.attachScreen(presenter)
        }
        // Set on every call, reused presenter included, so the presenter always drives the
        // navigation of the current fragment.
        presenter.setScenario(
            navigation.getScenario(BackupFlowPresenter::class.java, context, fragmentNavigation)
        )
        this.presenter = presenter
    }

    /**
     * The answer comes back through onAlertDialogEvent, which this fragment receives because
     * acceptsDialog admits DialogId values.
     */
    override fun showDeleteBackupDialog() {
        val dialog = AlertDialogFragment.newInstance(DialogId.SHOW_DELETE_BACKUP_DIALOG) { dialogParams ->
            dialogParams.title = getString(R.string.dialog_delete_backup_before_create_new_title)
            dialogParams.message = getString(R.string.dialog_delete_backup_before_create_new_body)
            dialogParams.positiveText = getString(R.string.dialog_delete_backup_before_create_new_button_delete_caption)
            dialogParams.negativeText = getString(R.string.dialog_delete_backup_before_create_new_button_cancel_caption)
            dialogParams
        }
        fragmentNavigation.showDialog(dialog)
    }

    /**
     * Called by loadResolveTypes right after showBackups; it runs the base baseFinishGet and then
     * refreshes the toolbar title.
     */
    override fun showEmptyState() {
        baseFinishGet()
        titleHolder.updateTitle()
    }

    /**
     * Shows both overlay views; resumePendingRequests also calls this after recreation while a
     * delete or browse is still tagged.
     */
    override fun showProgress() {
        backgroundView.visibility = View.VISIBLE
        progressView.visibility = View.VISIBLE
    }

    /**
     * Used when deleteBackupInBackground returns false, which is separate from exceptions, as
     * those go to showError.
     */
    override fun showDeleteError() {
        fragmentNavigation.showMessageText(context.getString(R.string.archive_deletion_failure))
    }

    /**
     * Appends the rows, with the null footer, behind whatever is already in the list.
     */
    override fun showBackups(backupFoundListItems: List<BackupFoundListItem>) {
        addItems(
            backupFoundListItems,
            adapter.footer
        )
    }

    /**
     * True only for values of this fragment's DialogId, so events from other dialogs are not
     * routed here.
     */
    override fun acceptsDialog(d: Enum<*>): Boolean {
        return DialogId.values().contains(d)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates without attaching; the container supplies only layout parameters.
        return inflater.inflate(R.layout.fragment_backup_found, container, false)
    }

    /**
     * Called by the presenter's onBrowseAborted; it runs the same back handling as the back
     * button, ignoring its result, and then shows the toolbar again.
     */
    override fun onNextClicked() {
        onBackPressed()
        fragmentNavigation.setToolbarVisible(true)
    }

    /**
     * Identifies the dialogs this fragment listens to; there is only the delete confirmation.
     */
    enum class DialogId {
        SHOW_DELETE_BACKUP_DIALOG
    }

    companion object {
        /**
         * Uses the same argument keys as BackupFoundPresenter.newInstance; the "from_where" value
         * is read back lazily by fromWhere.
         */
        fun newInstance(
            destinationId: String,
            destinationName: String,
            archiveId: String,
            migrationArchiveId: String,
            archiveName: String,
            migrationArchiveName: String,
            fromWhere: FromWhere
        ): BackupFoundFragment {
            val arguments = Bundle()
            arguments.putString("di_id", destinationId)
            arguments.putString("name", destinationName)
            arguments.putString("archive_id", archiveId)
            arguments.putString("migration_archive_id", migrationArchiveId)
            arguments.putString("archive_name", archiveName)
            arguments.putString("migration_archive_name", migrationArchiveName)
            arguments.putSerializable("from_where", fromWhere)
            val fragment = BackupFoundFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
