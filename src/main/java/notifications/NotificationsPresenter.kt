/*
 * Builds the notification switch rows from settingsInteractor flags and writes switch changes back
 * to them. The fragment calls loadSettings, which rebuilds the rows and hands them to the view
 * through showItems. Both click kinds go to handleSettingChange, which copies the row's checked
 * state into one or two interactor flags and logs the toggle. For two options it also tells
 * continuousBackupEngine on the io scheduler. Injection runs in init, before any of these methods.
 */
package notifications

import android.os.Bundle
import app.backup.works.BackupSetting
import app.backups.flow.SettingsScenario
import app.restore.TaggedBaseView
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import logging.Logger2
import settings.ui.MenuOption
import settings.ui.SettingsItemModel
import java.util.LinkedList

class NotificationsPresenter
    : TaggedBaseView<NotificationsView, SettingsScenario>() {

    // This is the same string the fragment passes to findScreen when looking for an existing
    // presenter.
    init {
        screenName = "NotificationsPresenter"
        App.component.inject(this)
    }


    fun handleClick(settingsListItem: SettingsItemModel) {
        //Change clicked feature
        handleSettingChange(settingsListItem)
    }

    fun handleCheckClick(settingsListItem: SettingsItemModel) {
        handleSettingChange(settingsListItem)
    }

    // The bundle is ignored; every call rebuilds the rows from the current interactor flags.
    fun loadSettings(bundle: Bundle?) {
        populateItems()
    }

    fun handleSettingChange(settingsListItem: SettingsItemModel) {
        // The row's current checked value is copied as is; the row model itself is not changed
        // here.
        val isChecked = settingsListItem.isChecked
        // Options not listed reach the empty else branch, which writes nothing, logs nothing and
        // notifies nothing.
        when (settingsListItem.settingsItem) {
            MenuOption.NOTIFICATION_NOT_PROTECTED -> {
                settingsInteractor.isEncrypted = isChecked
                logSettingToggle(settingsListItem)
                updateSettingAsync(BackupSetting.NOTIFICATION_NOT_PROTECTED)
            }
            // Only the flag and the log change here; continuousBackupEngine is not told.
            MenuOption.NOTIFICATION_HAS_UNSYNCED -> {
                settingsInteractor.isPasswordRequired = isChecked
                logSettingToggle(settingsListItem)
            }
            // One switch drives two flags, setting both to the same value.
            MenuOption.NOTIFICATION_PROTECTION_STATUS -> {
                settingsInteractor.isEncrypted = isChecked
                settingsInteractor.isPasswordRequired = isChecked

                logSettingToggle(settingsListItem)
                updateSettingAsync(BackupSetting.NOTIFICATION_PROTECTION_STATUS)
            }
            // Like the has-unsynced branch, this writes a flag and logs it, without an engine
            // notification.
            MenuOption.NOTIFICATION_PROTECTED_DATA -> {
                settingsInteractor.isNetworkAvailable = isChecked
                logSettingToggle(settingsListItem)
            }
            else -> {
            }
        }
    }

    private fun logSettingToggle(settingsListItem: SettingsItemModel) {
        Logger2.logEvent("Toggled ${settingsListItem.settingsItem}: ${settingsListItem.isChecked}")
    }

    // Saves the setting on a background scheduler
    private fun updateSettingAsync(setting: BackupSetting): io.reactivex.disposables.Disposable =
            io.reactivex.Completable
                .fromRunnable { continuousBackupEngine.onSettingChanged(setting) }
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe()

    // Protected-data row is always shown; the protection-status row only while continuous backup
    // (which keeps the data fully protected) is off.
    private fun populateItems() {
        // Insertion order is display order, so the protected-data row always comes first.
        val items = LinkedList<SettingsItemModel>()

        val protectedDataItem = SettingsItemModel(MenuOption.NOTIFICATION_PROTECTED_DATA);

        protectedDataItem.hasSwitch = true
        protectedDataItem.isChecked = settingsInteractor.isNetworkAvailable
        protectedDataItem.titleResId = R.string.notifications_item_protected_data_title
        protectedDataItem.subtitleResId = R.string.notifications_item_protected_data_subtitle
        items.add(protectedDataItem)

        // While isPaused is true the list holds only the protected-data row.
        if (!settingsInteractor.isPaused) {
            val notFullyProtectedItem = SettingsItemModel(MenuOption.NOTIFICATION_PROTECTION_STATUS);

            notFullyProtectedItem.hasSwitch = true
            // Shown state reads the not-protected flag; toggling this row writes it and the
            // has-unsynced flag.
            notFullyProtectedItem.isChecked = settingsInteractor.isEncrypted
            notFullyProtectedItem.titleResId = R.string.notifications_item_protection_status_title
            notFullyProtectedItem.subtitleResId = R.string.notifications_item_protection_status_subtitle
            items.add(notFullyProtectedItem)
        }
        // The list is handed to the view, which is NotificationsView.showItems in the fragment.
        viewState.showItems(items)
    }

    companion object
}
