package app.selection

import android.app.Activity
import android.net.Uri
import app.restore.RestoreParams
import com.tbruyelle.rxpermissions2.RxPermissions

/** The screen of a list whose items can be selected and restored, as its presenter drives it. */
interface SelectionView {
    fun onSelectionModeChanged()

    fun updateItem(item: SelectableItem)

    fun updateItems(items: List<SelectableItem>)

    fun openSdCardPicker(activity: Activity, rxPermissions: RxPermissions, restoreParams: RestoreParams, root: Uri?)

    fun openDestinationPicker(activity: Activity, rxPermissions: RxPermissions, restoreParams: RestoreParams, startUri: Uri?)

    fun showDestinationDialog(activity: Activity, restoreParams: RestoreParams, destinationIsSet: Boolean)

    fun requestSdCardAccess(restoreParams: RestoreParams)

    fun onRestoreCancelled()

    fun showRestoreInProgress()

    fun showFullRestoreResult(details: Any?)

    fun showRestoreResult(isDesktopBrowse: Boolean, restored: Int, skipped: Int, failed: Int)

    fun showRestoreError(throwable: Throwable)

    fun showSmsRestoreUnsupported(restoreToOriginal: Boolean)
}
