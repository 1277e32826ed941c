/*
 * Contract that a permissions screen implements: showing permission items as editable or plain
 * lists, updating one item, loading and allow-button progress, password state, and outcomes such
 * as no resources selected, denied kinds or no suitable connection.
 */
package app.backups.permissions

import app.model.ResourceKind
import app.restore.ProgressCallbacks
import com.ralrorel.mobile.ui.ErrorHandler

interface PermissionsView : ErrorHandler, ProgressCallbacks {
    fun showEditablePermissions(items: List<PermissionsItem>)
    fun setAllowButtonState(
        loading: Boolean,
        showGlobalProgress: Boolean
    )

    fun onBackupPlanChangeStarted()
    fun setPasswordState(enable: Boolean, restoreEnabled: Boolean)
    fun updatePermissionItem(item: PermissionsItem)
    fun hideLoading()
    fun showNoGrantedResources(showGrantAccess: Boolean, code: Int)
    fun showPermissions(items: List<PermissionsItem>)
    fun showLoading()
    fun showResourcesSelected()
    fun showNoResourcesSelected()
    fun showPermissionsDenied(resourceKinds: Set<ResourceKind>, code: Int)
    fun showNoSuitableConnection()
}
