package app.backup.details

import app.backups.composite.DestinationItem
import app.di.Destination
import com.ralrorel.mobile.ui.ErrorHandler
import settings.ui.SettingsItemModel

/**
 * What BackupDetailsPresenter drives on the backup details screen: the card, the settings rows,
 * the progress overlay and the delete confirmation.
 */
interface BackupDetailsView : ErrorHandler {
    fun refreshViews()
    fun refreshDetails()
    fun bindBackupCard(item: DestinationItem)
    fun showBackupDetails(list: List<SettingsItemModel>)
    fun onSettingClicked(item: SettingsItemModel)
    fun showProgress()
    fun hideProgress()
    fun showLoading()
    fun hideLoading()
    fun showAlertDialog(destination: Destination)
    fun showDeleteConfirmation()
    fun showDeleteFailure()
}
