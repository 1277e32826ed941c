/*
 * Declares the calls a presenter can make on an accounts screen: filling, clearing and comparing
 * lists of SettingsItemModel entries, showing titles, quotas, progress and refresh state,
 * confirmations, backup details and errors, and leaving the screen. It extends ErrorHandler as
 * well.
 */
package app.accounts

import app.backup.model2.BackupInfoMessage
import com.ralrorel.mobile.ui.ErrorHandler
import com.ralrorel.mobile.ui2.widget.AccountView
import settings.ui.SettingsItemModel

interface AccountsView : ErrorHandler {

    fun clearAccounts()

    fun showAccounts(accounts: List<SettingsItemModel>)

    fun showTitle(title: String)

    fun showSubtitle(restoreListSubtitle: String)

    fun setRefreshing(isRefreshing: Boolean)

    fun showProgress()

    fun hideProgress()

    fun showConfirmation(message: String?, restore_this_version: String)

    fun showAccountViews(quotas: List<AccountView.Quota>)

    fun selectAccount(account: SettingsItemModel)

    /**
     * Targets one account by its id string rather than by model, so a single entry can be toggled
     * without resending the list.
     */
    fun setAccountEnabled(accountId: String, enabled: Boolean)

    /**
     * Receives both the previous and the new list, so an implementation can compare them instead
     * of rebuilding everything.
     */
    fun showAccountChanges(oldAccounts: List<SettingsItemModel>, newAccounts: List<SettingsItemModel>)

    fun showDialog()

    fun showDetails(selectedBackupInfo: BackupInfoMessage)

    fun showError(exception: Exception)
    fun finishScreen()
    fun showAccount(account: SettingsItemModel)
    fun navigateBack()
    fun setLoading(loading: Boolean)
    fun showEmptyState()
    fun onSignOutVisibilityChanged()
    fun showAccountProgress()
    fun showAccountDisabledDialog(destinationId: String)
}
