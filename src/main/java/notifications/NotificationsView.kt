/*
 * Callback through which the presenter hands built setting rows to the screen.
 */
package notifications

import com.ralrorel.mobile.ui.ErrorHandler
import settings.ui.SettingsItemModel

interface NotificationsView : ErrorHandler {
    fun showItems(settingsListItems: List<SettingsItemModel>)
}
