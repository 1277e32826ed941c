/*
 * A base screen for browsing backed-up resources in a paged list, where the user can turn
 * selection mode on and off and start restores of selected or all items. The options menu toggles
 * selection mode on the presenter, and the presenter reports back through the view callbacks
 * (onSelectionModeChanged, updateItems, refreshState, showRestoreResult), which update the
 * counters, the loading state and the bottom padding of restoreMainView. When a restore needs a
 * decision, the fragment shows a dialog keyed by DialogId, often carrying the RestoreParams as
 * passenger. onAlertDialogEvent then routes the pressed button back to the matching presenter
 * call. Each presenter call that needs the activity gets requireActivity() and a new b_2 built
 * around it.
 */
package app.restore.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import app.backup.model2.DateFormatter
import app.dialogs.AlertDialogFragment
import app.dialogs.AlertDialogFragment.DialogParams
import app.dialogs.AlertDialogFragment.Listener.ButtonType as DialogButton
import app.dialogs.AlertDialogFragment.Listener.ButtonType.BUTTON_NEGATIVE
import app.dialogs.AlertDialogFragment.Listener.ButtonType.BUTTON_NEUTRAL
import app.dialogs.AlertDialogFragment.Listener.ButtonType.BUTTON_POSITIVE
import dialogs.RestoreModeDialogFragment as RestoreModeDialog
import restoremode.UiRestoreParams
import logging.Logger2
import app.pagination.DetailsModel
import app.pagination.PagedRequest
import app.restore.BrowseView
import app.restore.HasDisplayMode
import app.restore.ListLayoutMode
import app.restore.ListLayoutMode.HIDDEN
import app.restore.ListLayoutMode.REGULAR
import app.restore.MenuHandler
import app.restore.RestoreParams
import app.restore.buildRestoreSummary
import app.restore.Selectable
import app.selection.SelectableItem
import app.selection.SelectionView
import app.ui.SnackbarManager
import app.ui.setActionIcon
import app.util.share
import restore.RestoreReport
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.ui.AbsListFragment
import com.ralrorel.mobile.ui.ErrorHandler
import com.ralrorel.mobile.ui.ExpandableList
import com.ralrorel.mobile.ui.IndicatorHolder
import com.ralrorel.mobile.ui.RestoreSelectionPresenter
import com.ralrorel.mobile.ui.TheMainActivity
import com.ralrorel.mobile.ui2.widget.FileSizeFormatter
import java.io.Serializable
import com.tbruyelle.rxpermissions2.RxPermissions as b_2

/**
 * The constructor passes ABS_LIST_CONFIG, a paged request limited to PAGE_SIZE items, cast to N. V
 * must be both an ErrorHandler and a SelectionView.
 */
abstract class AbsBrowseResourcesFragment<P : RestoreSelectionPresenter<VH, V>, V, N : DetailsModel, VH : SelectableItem> :
    AbsListFragment<P, V, N, VH>(ABS_LIST_CONFIG as N), ExpandableList, Selectable, IndicatorHolder,
    SelectionView, BrowseView, HasDisplayMode, MenuHandler, AlertDialogFragment.Listener<AbsBrowseResourcesFragment.DialogId>
    where V : ErrorHandler, V : SelectionView {

    /**
     * columnCount and totalCount start at 0 and are read only by the itemCount and
     * selectedPosition getters.
     */
    private var columnCount: Int = 0
    private var totalCount: Int = 0
    /**
     * Written only by setAllExpanded and read back through isExpanded; it is separate from the
     * presenter's own selection mode.
     */
    private var selectionMode = false

    override val indicatorStyle: IndicatorHolder.IndicatorStyle
        get() = IndicatorHolder.IndicatorStyle.ARROW

    override val expandMode: ExpandableList.ExpandMode
        get() = ExpandableList.ExpandMode.COLLAPSE

    /**
     * Each value names one dialog this fragment shows. acceptsDialog claims every value, and
     * onAlertDialogEvent has one branch for each. SHOW_RESTORE_MODE_SELECTION_DIALOG goes through
     * RestoreModeDialog, and the others go through AlertDialogFragment.
     */
    enum class DialogId {
        SHOW_NEED_SELECT_SD_CARD_DIALOG,
        SHOW_ERROR_HAS_NOT_TELEPHONY_SYSTEM_FEATURE,
        SHOW_NEED_SELECT_DOWNLOAD_PATH_DIALOG,
        SHOW_RESTORE_MODE_SELECTION_DIALOG,
        SHOW_DELETE_SLICE_DIALOG,
    }

    override val selectedPosition: Int
        get() = totalCount

    override val isExpanded: Boolean
        get() = selectionMode

    override val itemCount: Int
        get() = columnCount

    override val isSelectable2: Boolean
        get() = true

    /**
     * A restore error only resynchronises counters, loading state and padding; the throwable
     * itself is not shown here.
     */
    override fun showRestoreError(throwable: Throwable) =
        refreshState()

    /**
     * The list layout is HIDDEN whenever the presenter is in selection mode, otherwise REGULAR.
     */
    override val displayMode: ListLayoutMode
        get() = if (presenter.isSelectionMode()) HIDDEN else REGULAR

    /**
     * Reading this property has a side effect: it turns off the presenter's selection mode and
     * always yields true.
     */
    override val isCancelled: Boolean get() {
        presenter.disableSelectionMode()
        return true
    }

    /**
     * Only a forced load acts here: it resets the scroll listener so paging starts again, empties
     * the adapter, puts the paged request back as footer and leaves selection mode. A non-forced
     * call does nothing in this method.
     */
    override fun loadData(isForce: Boolean) {
        if (isForce) elScrollListener.reset()
        if (isForce) { adapter.clearItems(); adapter.footer = ABS_LIST_CONFIG as N }
        if (isForce) presenter.disableSelectionMode()
    }

    /**
     * Keeps the last rows clear of the restore-button frame while anything is selected. For
     * example, 3 selected items give the dimen's pixel value as bottom padding, and 0 selected
     * items give no padding.
     */
    private fun updatePadding(selectedSize: Int) {
        if (selectedSize > 0) {
            val newPaddingInBottom = resources.getDimensionPixelSize(R.dimen.botton_padding_for_restore_buttons_frame)
            recyclerView.setPadding(0, 0, 0, newPaddingInBottom)
        } else {
            recyclerView.setPadding(0, 0, 0, 0)
        }
    }

    /**
     * The callback can arrive while no adapter is attached, so it returns early then; reload()
     * redraws every row for the new mode.
     */
    override fun onSelectionModeChanged() {
        if (!hasAdapter()) return
        adapter.reload()
        restoreMainView.setSelectionMode(presenter.isSelectionMode())
    }

    override val hasSelection: Boolean
        get() = presenter.hasSelection

    /**
     * Starts a restore of the selected items through the presenter and returns true. While
     * detached it returns false and starts nothing.
     */
    override fun clearSelection(): Boolean {
        if (activity != null) {
            presenter.restoreSelected(requireActivity(), b_2(requireActivity()))
            return true
        }
        return false
    }

    override val isCollapsible: Boolean
        get() = true

    open fun getMenuResource(): Int =
        R.menu.fragment_browse_resources

    override fun setDescription() {
        presenter.refreshSelection()
    }

    override fun canSelectCategories(isInCategoriesView: Boolean): Boolean =
        presenter.hasNonMessageSelection(isInCategoriesView)

    override fun canSelectItems(isInCategoriesView: Boolean): Boolean =
        presenter.isCategoryRestoreEnabled(isInCategoriesView)

    /**
     * The result is whatever presenter.exitSelectionMode() returns, so each call also runs that
     * presenter method.
     */
    override fun isSelectable(): Boolean =
        presenter.exitSelectionMode()

    /**
     * True only while the presenter has selectable items and the fragment is attached to an
     * activity.
     */
    override val isSelectionMode: Boolean
        get() = presenter.hasSelectableItems() && activity != null

    override fun setAllExpanded(isEnabled: Boolean) {
            this.selectionMode = isEnabled
        }

    override fun updateItem(item: SelectableItem) =
        updateItems(listOf(item))

    /** This app became the default SMS app: the restore proceedWithRestore held back goes on. */
    override fun continueRestoreWithChangedSmsPackage() {
        // Detached from its activity, the call is dropped and the restore does not continue.
        if (activity != null) presenter.restoreSelected(requireActivity(), b_2(requireActivity()))
    }

    /**
     * Reading this property starts a restore of all items and yields true when attached; detached,
     * it yields false and starts nothing.
     */
    override val isUnlocked: Boolean get() {
        if (activity != null) {
            presenter.restoreAllItems(requireActivity(), b_2(requireActivity()))
            return true
        }
        return false
    }

    /**
     * Every item goes through adapter.onItemRemoved inside one batch, so the differ applies the
     * changes together; each item is cast to VH. Afterwards the counters, loading flag and padding
     * are refreshed as in refreshState, but the selection mode is not sent again. An empty list
     * still refreshes the counters.
     */
    override fun updateItems(items: List<SelectableItem>) {
        if (!hasAdapter()) return
        adapter.differ.beginBatchedUpdates()
        for (item in items) adapter.onItemRemoved(item as VH)
        adapter.differ.endBatchedUpdates()
        val selectedSize = presenter.getSelectedItems().size
        restoreMainView.updateCounters(selectedSize, presenter.isSelectionRestorable, presenter.isDesktopBrowseMode)
        restoreMainView.setLoading(false)
        updatePadding(selectedSize)
    }

    override fun onRestoreCancelled() =
        refreshState()

    /** The end of the restore share() started: the restored files (and those already on the phone) are shared. */
    override fun showFullRestoreResult(details: Any?) {
        // If details is null or not a RestoreReport, only the state is refreshed and nothing is
        // shared.
        refreshState()
        (details as? RestoreReport)?.let { shareFiles(it.restoredFilePaths) }
    }

    /**
     * Open for subclasses. The selected count is read once, so the counters and the padding always
     * use the same number.
     */
    open fun refreshState() {
        val selectedSize = presenter.getSelectedItems().size
        restoreMainView.setSelectionMode(presenter.isSelectionMode())
        restoreMainView.updateCounters(selectedSize, presenter.isSelectionRestorable, presenter.isDesktopBrowseMode)
        restoreMainView.setLoading(false)
        updatePadding(selectedSize)
    }

    override fun createMenu(menu: Menu, inflater: MenuInflater): Boolean {
        inflater.inflate(getMenuResource(), menu)
        return true
    }

    override fun prepareMenu(menu: Menu): Boolean {
        // getMenuResource() must produce a menu containing action_selection_mode, because
        // findItem's result is used directly. Subclasses that override the resource must keep that
        // id.
        val iconRes = if (presenter.isSelectionMode()) R.drawable.ic_selection_mode_active_24px else R.drawable.ic_selection_mode_inactive_24px
        val item = menu.findItem(R.id.action_selection_mode)
        item.setIcon(iconRes)
        // Both presenter conditions must hold for the toggle to be visible.
        item.isVisible = presenter.hasSelectableItems() && presenter.isSelectable
        return true
    }

    /**
     * Returns true only for the selection-mode toggle, which flips the presenter's mode. Any other
     * id returns false, so the caller can handle it.
     */
    override fun onMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_selection_mode -> {
                if (presenter.isSelectionMode()) {
                    presenter.disableSelectionMode()
                } else {
                    presenter.enableSelectionMode()
                }
                return true
            }
            else -> return false
        }
    }

    /**
     * The dialog gets the presenter's all-messages flag. Its positive answer comes back in
     * onAlertDialogEvent with a UiRestoreParams as session.
     */
    fun showRestoreModeDialog() {
        val containsAllMessagesForRestore = presenter.isAllMessagesSelected
        val dialogFactory = DialogParams(DialogId.SHOW_RESTORE_MODE_SELECTION_DIALOG)
        fragmentNavigation.show(RestoreModeDialog.FACTORY.create(dialogFactory, containsAllMessagesForRestore, true))
    }

    /**
     * Nothing happens when restoreParams is null or the fragment is detached.
     */
    override fun applyRestoreParams(restoreParams: RestoreParams?) {
        if (activity != null && restoreParams != null) {
            presenter.startRestoreSelected(requireActivity(), b_2(requireActivity()), restoreParams)
        }
    }

    override fun showRestoreInProgress() =
        showMessage(getString(R.string.restoring_message_backup_in_progress))

    /**
     * The counts are turned into text by buildRestoreSummary; for example completed, 5 restored, 1
     * skipped, 0 failed are passed as they are. The snackbar gets a close icon with an empty click
     * action.
     */
    override fun showRestoreResult(isCompleted: Boolean, restoredCount: Int, skippedCount: Int, failedCount: Int) {
        refreshState()
        val uiRestoreSummary: String = buildRestoreSummary(resources, isCompleted, restoredCount, skippedCount, failedCount)
        showSnackbarMessage(SnackbarManager.SnackbarMessage(uiRestoreSummary)) { snackbarHolder ->
            snackbarHolder.snackbar.setActionIcon(R.drawable.ic_close_24px) { }
        }
    }

    /**
     * The RestoreParams travel as passenger so the button handler gets them back. Positive opens
     * the destination picker, negative restores with these params, and neutral reloads the restore
     * data.
     */
    override fun requestSdCardAccess(restoreParams: RestoreParams) {
        val dialogParams = DialogParams(DialogId.SHOW_NEED_SELECT_SD_CARD_DIALOG)
        dialogParams.title = getString(R.string.sd_card_access_title)
        dialogParams.message = getString(R.string.sd_card_access_message)
        dialogParams.positiveText = getString(R.string.sd_card_give_access_button_caption)
        dialogParams.negativeText = getString(R.string.sd_card_cancel_button_caption)
        dialogParams.neutralText = getString(R.string.sd_card_help_button_caption)
        dialogParams.cancelable = true
        dialogParams.passenger = restoreParams
        fragmentNavigation.show(AlertDialogFragment.FACTORY.create(dialogParams))
    }

    /**
     * For the SD-card and download-path dialogs, a passenger that is not RestoreParams throws
     * IllegalArgumentException. In every branch, buttons without a case are ignored.
     */
    override fun onAlertDialogEvent(dialogId: DialogId, dialog: DialogInterface, which: DialogButton, session: Any?, passenger: Serializable?) {
        Logger2.debug("onAlertDialogEvent dialogId=$dialogId, which=$which")
        when (dialogId) {
            DialogId.SHOW_NEED_SELECT_SD_CARD_DIALOG -> {
                val restoreParams = passenger as? RestoreParams ?: throw IllegalArgumentException()
                when (which) {
                    BUTTON_POSITIVE -> presenter.openRestoreDestination(requireActivity(), b_2(requireActivity()), restoreParams)
                    BUTTON_NEGATIVE -> presenter.restoreSelectedWithParams(requireActivity(), b_2(requireActivity()), restoreParams)
                    BUTTON_NEUTRAL -> presenter.reloadRestoreData()
                    else -> {}
                }
            }
            // Positive goes on with the restore by passing true to proceedWithRestore; negative
            // returns to choosing restore types.
            DialogId.SHOW_ERROR_HAS_NOT_TELEPHONY_SYSTEM_FEATURE -> when (which) {
                BUTTON_POSITIVE -> presenter.proceedWithRestore(requireActivity(), b_2(requireActivity()), true)
                BUTTON_NEGATIVE -> presenter.onRestoreTypesSelection(requireActivity(), b_2(requireActivity()))
                else -> {}
            }
            DialogId.SHOW_NEED_SELECT_DOWNLOAD_PATH_DIALOG -> {
                val restoreParams = passenger as? RestoreParams ?: throw IllegalArgumentException()
                when (which) {
                    // Positive passes false and neutral passes true as the last argument. The
                    // neutral button exists only when showDestinationDialog had hasLastUserPaths.
                    BUTTON_POSITIVE -> presenter.startRestoreToDestination(requireActivity(), b_2(requireActivity()), restoreParams, false)
                    BUTTON_NEUTRAL -> presenter.startRestoreToDestination(requireActivity(), b_2(requireActivity()), restoreParams, true)
                    else -> {}
                }
            }
            DialogId.SHOW_RESTORE_MODE_SELECTION_DIALOG -> when (which) {
                // The session must be a UiRestoreParams, or the cast throws.
                BUTTON_POSITIVE -> presenter.restoreAllMessages(requireActivity(), b_2(requireActivity()), session as UiRestoreParams)
                else -> {}
            }
            DialogId.SHOW_DELETE_SLICE_DIALOG -> {
                // The passenger may be null, and that null id is passed on unchanged to
                // onBackupIdChanged.
                val id = passenger as Long?
                when (which) {
                    BUTTON_POSITIVE -> presenter.onBackupIdChanged(id)
                    else -> {}
                }
            }
        }
    }

    /**
     * The tree picker opens at destUri. If the activity is not TheMainActivity, the params are not
     * stored, but the picker still opens.
     */
    override fun openDestinationPicker(activity: Activity, rxPermissions: b_2, restoreParams: RestoreParams, destUri: Uri?) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, destUri)
        // stored under the request code so the picker result can pick the params up again
        (activity as? TheMainActivity)?.paramsHolder?.put(44, restoreParams)
        activity.startActivityForResult(intent, 44)
    }

    /**
     * Uses the key and request code 43, which differs from the 44 used by openDestinationPicker,
     * so the two picker results can be told apart.
     */
    override fun openSdCardPicker(activity: Activity, rxPermissions: b_2, restoreParams: RestoreParams, backupUri: Uri?) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, backupUri)
        // stored under the request code so the picker result can pick the params up again
        (activity as? TheMainActivity)?.paramsHolder?.put(43, restoreParams)
        activity.startActivityForResult(intent, 43)
    }

    /**
     * This dialog carries no passenger, so its handler branch gets only the button.
     */
    override fun showSmsRestoreUnsupported(isAdHoc: Boolean) {
        Logger2.error("HasNotTelephonySystemFeature")
        val dialogParams = DialogParams(DialogId.SHOW_ERROR_HAS_NOT_TELEPHONY_SYSTEM_FEATURE)
        dialogParams.title = getString(R.string.message_will_not_restored)
        dialogParams.message = getString(R.string.device_not_support_messages)
        dialogParams.positiveText = getString(R.string.restore_anyway)
        dialogParams.negativeText = getString(R.string.restore_cancel)
        dialogParams.cancelable = true
        fragmentNavigation.show(AlertDialogFragment.FACTORY.create(dialogParams))
    }

    override fun showDestinationDialog(activity: Activity, restoreParams: RestoreParams, hasLastUserPaths: Boolean) {
        val dialogParams = DialogParams(DialogId.SHOW_NEED_SELECT_DOWNLOAD_PATH_DIALOG)
        dialogParams.title = getString(R.string.select_folder_title)
        dialogParams.message = getString(R.string.select_folder_message)
        dialogParams.positiveText = getString(R.string.select_folder_ok_button_caption)
        dialogParams.negativeText = getString(R.string.select_folder_cancel_button_caption)
        if (hasLastUserPaths) dialogParams.neutralText = getString(R.string.select_folder_use_last_path_button_caption)
        dialogParams.cancelable = true
        dialogParams.passenger = restoreParams
        fragmentNavigation.show(AlertDialogFragment.FACTORY.create(dialogParams))
    }

    /**
     * True only for values of DialogId; any other enum's id is rejected.
     */
    override fun acceptsDialog(id: Enum<*>): Boolean =
        DialogId.values().contains(id)

    /**
     * A null date shows the incomplete-backup text instead of a formatted date, and a null size is
     * formatted as 0. The id travels as passenger to the SHOW_DELETE_SLICE_DIALOG handler.
     */
    fun showDeleteSliceConfirmation(id: Long?, size: Long?, date: String?) {
        Logger2.info("showDeleteSliceConfirmation $id, $size, $date")
        val dialogParams = DialogParams(DialogId.SHOW_DELETE_SLICE_DIALOG)
        dialogParams.title = getString(R.string.delete_backup_dialog_title)
        val creationDate = if (date == null) getString(R.string.delete_backup_dialog_item_incomplete)
        else DateFormatter.formatIsoToHuman(date)
        val sizeText = FileSizeFormatter.formatSize(requireContext(), size ?: 0)
        dialogParams.message = getString(R.string.delete_backup_dialog_message, sizeText, creationDate)
        dialogParams.positiveText = getString(R.string.delete_backup_dialog_delete_button_caption)
        dialogParams.negativeText = getString(R.string.delete_backup_dialog_cancel_button_caption)
        dialogParams.cancelable = true
        dialogParams.passenger = id
        fragmentNavigation.show(AlertDialogFragment.FACTORY.create(dialogParams))
    }

    /**
     * The context is cast to Activity and the list to List<String> before being handed to share.
     */
    fun shareFiles(itemsPaths: List<String?>) =
        share(context as Activity, itemsPaths as List<String>)

    companion object {
        // 15 items per page is the limit of the paged request used as initial config and as the
        // footer after a forced reload.
        private const val PAGE_SIZE = 15
        private val ABS_LIST_CONFIG = PagedRequest.withLimit(PAGE_SIZE)
    }
}
