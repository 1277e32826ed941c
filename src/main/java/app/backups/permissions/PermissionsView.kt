package app.backups.permissions

import app.model.ResourceKind
import app.restore.ProgressCallbacks
import com.ralrorel.mobile.ui.ErrorHandler

/**
 * Implementers must also provide the ErrorHandler and ProgressCallbacks members.
 */
interface PermissionsView : ErrorHandler, ProgressCallbacks {
    fun showItems(items: List<PermissionsItem?>?)
    fun setLoadingState(
        loading: Boolean,
        showGlobalProgress: Boolean
    )

    fun showEmptyState()
    fun setActionsEnabled(enable: Boolean, restoreEnabled: Boolean)
    fun showItemUpdate(item: PermissionsItem?)
    fun hideLoading()
    fun showBlockedDialog(showGrantAccess: Boolean, code: Int)
    fun showPermissions(items: List<PermissionsItem?>?)
    fun onRetry()
    fun showError()
    fun navigateBack()
    fun showBlockedResources(resourceKinds: Set<ResourceKind>, code: Int)
    fun dismissDialog()
}
