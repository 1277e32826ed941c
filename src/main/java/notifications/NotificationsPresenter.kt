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

    init {
        // Same string the fragment passes to findPresenter; change both together or a new
        // presenter is made each time.
        tag = "NotificationsPresenter"
        App.component.inject(this)
    }


    fun handleClick(settingsListItem: SettingsItemModel) {
        //Change clicked feature
        handleSettingChange(settingsListItem)
    }

    fun handleCheckClick(settingsListItem: SettingsItemModel) {
        handleSettingChange(settingsListItem)
    }

    // bundle is unused; rows are always rebuilt from the interactor's current values.
    fun loadSettings(bundle: Bundle?) {
        populateItems()
    }

    fun handleSettingChange(settingsListItem: SettingsItemModel) {
        val isChecked = settingsListItem.isChecked
        when (settingsListItem.settingsItem) {
            MenuOption.NOTIFICATION_NOT_PROTECTED -> {
                settingsInteractor.notProtected = isChecked
                logSettingToggle(settingsListItem)
                updateSettingAsync(BackupSetting.NOTIFICATION_NOT_PROTECTED)
            }
            MenuOption.NOTIFICATION_HAS_UNSYNCED -> {
                settingsInteractor.hasUnsynced = isChecked
                logSettingToggle(settingsListItem)
            }
            // One row drives both flags, so both get the same checked value.
            MenuOption.NOTIFICATION_PROTECTION_STATUS -> {
                settingsInteractor.notProtected = isChecked
                settingsInteractor.hasUnsynced = isChecked

                logSettingToggle(settingsListItem)
                updateSettingAsync(BackupSetting.NOTIFICATION_PROTECTION_STATUS)
            }
            MenuOption.NOTIFICATION_PROTECTED_DATA -> {
                settingsInteractor.protectedData = isChecked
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
    private fun updateSettingAsync(setting: BackupSetting): xd.c_2 =
            ud.b_2
                .r { repository.save(setting) }
                .x(se.a_2.c()).u()

    // Protected-data row is always shown; the protection-status row only while fullyProtected is
    // false.
    private fun populateItems() {
        val items = LinkedList<SettingsItemModel>()

        val protectedDataItem = SettingsItemModel(MenuOption.NOTIFICATION_PROTECTED_DATA);

        protectedDataItem.hasSwitch = true
        protectedDataItem.isChecked = settingsInteractor.protectedData
        protectedDataItem.titleResId = R.string.notifications_item_protected_data_title
        protectedDataItem.subtitleResId = R.string.notifications_item_protected_data_subtitle
        items.add(protectedDataItem)

        if (!settingsInteractor.fullyProtected) {
            val notFullyProtectedItem = SettingsItemModel(MenuOption.NOTIFICATION_PROTECTION_STATUS);

            notFullyProtectedItem.hasSwitch = true
            // Shown state reads protectionStatusEnabled, while toggling this row writes
            // notProtected and hasUnsynced.
            notFullyProtectedItem.isChecked = settingsInteractor.protectionStatusEnabled
            notFullyProtectedItem.titleResId = R.string.notifications_item_protection_status_title
            notFullyProtectedItem.subtitleResId = R.string.notifications_item_protection_status_subtitle
            items.add(notFullyProtectedItem)
        }
        // Insertion order is the order the rows are displayed in.
        viewState.showItems(items)
    }

    companion object
}
