/*
 * Shared restore screen: it forwards selection changes to restoreMainView, shows restore results
 * and errors, and asks the user through dialogs and the document-tree picker where restored items
 * go. Each dialog carries its RestoreParams as the passenger. onAlertDialogEvent reads them back
 * and passes them to the presenter method that matches the pressed button. The picker paths store
 * the params in TheMainActivity.paramsHolder under the same number used as the request code. A
 * full restore ends by sharing the restored file paths.
 */
package app.restore.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.ui.AbsPresenterFragment
import com.ralrorel.mobile.ui.ErrorHandler
import com.ralrorel.mobile.ui.TheMainActivity
import app.dialogs.AlertDialogFragment
import app.dialogs.AlertDialogFragment.Listener.ButtonType as DialogButton
import logging.Logger2
import app.restore.BrowseView
import app.restore.HasDisplayMode
import app.restore.RestoreParams
import app.restore.buildRestoreSummary
import app.selection.SelectableItem
import app.selection.SelectableItemsView
import app.selection.SelectionView
import app.ui.SnackbarManager
import app.ui.setActionIcon
import app.util.share
import restore.RestoreReport
import com.tbruyelle.rxpermissions2.RxPermissions as b_2
import java.io.Serializable

// Base fragment for selecting items and starting their restore
abstract class RestoreFragmentBase<P, V, VH : SelectableItem> : AbsPresenterFragment<P, V>(),
                                                                SelectableItemsView,
                                                                BrowseView,
                                                                HasDisplayMode,
                                                                AlertDialogFragment.Listener<Enum<RestoreFragmentBase.DialogType>>
    where P : RestorePresenterBase<V, VH>,
          V : ErrorHandler, V : SelectionView {
    /**
     * Ids of the two dialogs this fragment shows; acceptsDialog and onAlertDialogEvent route
     * dialog events by these values.
     */
    enum class DialogType {
        SHOW_NEED_SELECT_SD_CARD_DIALOG,
        SHOW_NEED_SELECT_DOWNLOAD_PATH_DIALOG
    }

    override fun onSelectionModeChanged() {
        // Selection mode is shown only while the presenter is in selection mode and also has at
        // least one item selected.
        restoreMainView.setSelectionMode(presenter.isSelectionMode() && presenter.hasSelection())
        restoreMainView.updateCounters(presenter.getSelectedItems().size, presenter.isSelectionRestorable, presenter.isDesktopBrowseMode)
        // Makes the activity rebuild its options menu so it matches the new selection state.
        activity?.invalidateOptionsMenu()
    }

    override fun clearSelection(): Boolean {
        restoreMainView.closeSelection()
        return true
    }

    /**
     * True when the presenter has a selection and the fragment is attached to an activity.
     */
    override val isSelectionMode: Boolean get() {
        return presenter.hasSelection() && activity != null
    }

    override val hasSelection get() = presenter.hasSelection

    override fun showRestoreInProgress() {
        val message = getString(R.string.restoring_message_backup_in_progress)
        showMessage(message)
    }

    /**
     * Only logs; it does nothing further.
     */
    fun continueRestoreAfterChangeSmsPackage() {
        Logger2.info("continueRestoreAfterChangeSmsPackage")
    }

    override fun showRestoreResult(
        inCategories:Boolean, itemsCount:Int, sizeBytes:Int, selectableItemsCount:Int) {

        // Refreshes the selection UI first, so the counters match before the summary snackbar
        // appears.
        onSelectionModeChanged()

        val summary = buildRestoreSummary(
            resources, inCategories, itemsCount, sizeBytes, selectableItemsCount)
        val text = SnackbarManager.SnackbarMessage(summary)
        showSnackbarMessage(text) { holder ->
            // The close icon has no action of its own
            holder.snackbar.setActionIcon(R.drawable.ic_close_24px) { }
        }
    }

    /**
     * Only logs; no message is shown whatever hasFeature is.
     */
    override fun showSmsRestoreUnsupported(hasFeature:Boolean) {
        Logger2.info("showErrorHasNotTelephonySystemFeature skipped")
    }

    override fun canSelectItems(isInCategoriesView:Boolean):Boolean {
        return presenter.isCategoryRestoreEnabled(isInCategoriesView)
    }

    override fun canSelectCategories(isInCategoriesView:Boolean):Boolean {
        return presenter.hasNonMessageSelection(isInCategoriesView)
    }

    override fun updateItem(selectableItem:SelectableItem) {
        onSelectionModeChanged()
    }

    override fun updateItems(selectableItems: List<SelectableItem>) {
        onSelectionModeChanged()
    }

    override fun onRestoreCancelled() {
        onSelectionModeChanged()
    }

    /** The end of the restore share() started: the restored files (and those already on the phone) are shared. */
    override fun showFullRestoreResult(details: Any?) {
        onSelectionModeChanged()
        (details as? RestoreReport)?.let { shareItems(it.restoredFilePaths) }
    }

    override fun onDestroyView() {
        // Selection mode is switched off before super.onDestroyView() runs.
        restoreMainView.setSelectionMode(false)
        super.onDestroyView()
    }

    override fun setDescription() {}
    override val isCancelled get()=false

    /**
     * Reading this property has a side effect: while attached, it starts restoring all items and
     * returns true. When detached it does nothing and returns false.
     */
    override val isUnlocked: Boolean get() {
        val activity = activity
        if (activity != null) {
            presenter.restoreAllItems(requireActivity(), b_2(requireActivity()))
            return true
        }
        else {
            return false
        }
    }

    /**
     * Buttons map as follows in onAlertDialogEvent: positive opens the destination picker,
     * negative reloads restore data, and neutral restores with the given params.
     */
    override fun requestSdCardAccess(restoreParams: RestoreParams) {
        val alertDialogParams = AlertDialogFragment.DialogParams(DialogType.SHOW_NEED_SELECT_SD_CARD_DIALOG)
        val title = getString(R.string.sd_card_access_title)
        alertDialogParams.setTitle(title)
        val message = getString(R.string.sd_card_access_message)
        alertDialogParams.setMessage(message)
        val giveAccessPermission = getString(R.string.sd_card_give_access_button_caption)
        alertDialogParams.setPositiveText(giveAccessPermission)
        val showHelp = getString(R.string.sd_card_help_button_caption)
        alertDialogParams.setNegativeText(showHelp)
        val cancel = getString(R.string.sd_card_cancel_button_caption)
        alertDialogParams.setNeutralText(cancel)
        // The passenger carries restoreParams, so the button handler receives them through
        // onAlertDialogEvent.
        alertDialogParams.setCancelable(true)
        alertDialogParams.setPassenger(restoreParams)
        val dialog = AlertDialogFragment.FACTORY.newInstance(alertDialogParams)
        fragmentNavigation.showDialog(dialog)
    }

    override fun showDestinationDialog(activity:Activity,
                    restoreParams:RestoreParams,
                    showUseLastPath:Boolean) {
        val alertDialogParams = AlertDialogFragment.DialogParams(DialogType.SHOW_NEED_SELECT_DOWNLOAD_PATH_DIALOG)
        val title = getString(R.string.select_folder_title)
        alertDialogParams.setTitle(title)
        val message = getString(R.string.select_folder_message)
        alertDialogParams.setMessage(message)
        val giveAccessPermission = getString(R.string.select_folder_ok_button_caption)
        alertDialogParams.setPositiveText(giveAccessPermission)
        val showHelp = getString(R.string.select_folder_cancel_button_caption)
        alertDialogParams.setNegativeText(showHelp)
        // The neutral button exists only when showUseLastPath is true. Pressing it calls
        // startRestoreToDestination with true.
        if (showUseLastPath) {
            val cancel = getString(R.string.select_folder_use_last_path_button_caption)
            alertDialogParams.setNeutralText(cancel)
        }
        alertDialogParams.setCancelable(true)
        alertDialogParams.setPassenger(restoreParams)
        val dialog = AlertDialogFragment.FACTORY.newInstance(alertDialogParams)
        fragmentNavigation.showDialog(dialog)
    }

    override fun openDestinationPicker(activity: Activity,
                    rxPermissions: b_2,
                    restoreParams: RestoreParams,
                    initialPath: Uri?) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // Opens the picker at initialPath; a null Uri is put as a null extra.
        intent.putExtra("android.provider.extra.INITIAL_URI", initialPath)
        // чтобы знать, какая последующая операция
        val mainActivity=activity as? TheMainActivity
        if(mainActivity!=null){
            // The holder key and the request code below are both 44, which ties this picker result
            // to these params. Activities that are not TheMainActivity still get the picker but
            // have no params stored.
            mainActivity.paramsHolder.put(44,restoreParams)
        }

        activity.startActivityForResult(intent, 44)
    }

    override fun openSdCardPicker(activity: Activity,
                    rxPermissions: b_2,
                    restoreParams: RestoreParams,
                    initialPath: Uri?) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.putExtra("android.provider.extra.INITIAL_URI", initialPath)
        // Same flow as openDestinationPicker, but uses 43 as both the holder key and the request
        // code.
        val mainActivity=activity as? TheMainActivity
        if(mainActivity!=null){
            mainActivity.paramsHolder.put(43,restoreParams)
        }
        activity.startActivityForResult(intent, 43)
    }

    override  fun applyRestoreParams(restoreParams: RestoreParams?){
        val activity=activity
        // Does nothing when the fragment is detached or restoreParams is null.
        if(null!=activity && restoreParams!=null){
            presenter.startRestoreSelected(requireActivity(), b_2(requireActivity()),restoreParams)
        }
    }

    override fun showRestoreError(t: Throwable) {
        onSelectionModeChanged()
        // A CancelException still refreshes the selection but shows no error.
        if (t !is CancelException) {
            showError(t, null)
        }
    }

    /**
     * True only for the two DialogType values, so this fragment claims no other dialog ids.
     */
    override fun acceptsDialog(d: Enum<*>)=d in DialogType.values()

    open override fun onAlertDialogEvent(dialogId: Enum<DialogType>,
                                         dialog: DialogInterface,
                                         which: DialogButton, args: Any?,
                                         passenger: Serializable?) {
        Logger2.debug("onAlertDialogEvent dialogId=" + dialogId + ", which=" + which)
        if(dialogId==DialogType.SHOW_NEED_SELECT_SD_CARD_DIALOG){
            // Both dialogs are built with a RestoreParams passenger. Any other passenger, or none,
            // throws IllegalArgumentException.
            val restoreParams = passenger as? RestoreParams?:throw IllegalArgumentException()
            when (which) {
                DialogButton.BUTTON_POSITIVE -> presenter.openRestoreDestination(requireActivity(), b_2(requireActivity()),restoreParams)
                // The negative button of the SD card dialog reloads restore data instead of
                // restoring.
                DialogButton.BUTTON_NEGATIVE -> presenter.reloadRestoreData()
                DialogButton.BUTTON_NEUTRAL ->
                    presenter.restoreSelectedWithParams(requireActivity(), b_2(requireActivity()),restoreParams)
                else -> return
            }
        }
        else if(dialogId==DialogType.SHOW_NEED_SELECT_DOWNLOAD_PATH_DIALOG){
            val restoreParams = passenger as? RestoreParams?:throw IllegalArgumentException()
            when (which) {
                DialogButton.BUTTON_POSITIVE ->
                    presenter.startRestoreToDestination(requireActivity(), b_2(requireActivity()),restoreParams,false)
                DialogButton.BUTTON_NEUTRAL ->
                    presenter.startRestoreToDestination(requireActivity(), b_2(requireActivity()),restoreParams,true)
                else -> return
            }
        }
    }

    open fun shareItems(itemsPaths: List<String>) {
        // Requires the fragment's context to be an Activity; the cast throws otherwise.
        share(context as Activity, itemsPaths)
    }
}
