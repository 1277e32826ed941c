package app.backups.permissions

import app.model.ResourceKind
import com.ralrorel.cyberb2c.R
import com.tbruyelle.rxpermissions2.Permission

/**
 * One row of the backup plan: a resource kind with its permissions as last asked. checked is set
 * when the kind is in the plan and its permissions are granted, selected when it is in the plan;
 * the adapter reads them as granted and requested.
 */
class PermissionsItem(val resourceKind: ResourceKind, val permissions: MutableSet<Permission>) {
    var checked: Boolean = false
    var selected: Boolean = false

    val granted: Boolean
        get() = checked

    val requested: Boolean
        get() = selected

    val iconRes: Int
        get() = when (resourceKind) {
            ResourceKind.Contacts -> R.drawable.ic_folder_contacts_48px
            ResourceKind.Messages -> R.drawable.ic_folder_messages_48px
            ResourceKind.Calendars -> R.drawable.ic_folder_calendar_48px
            ResourceKind.Reminders -> R.drawable.ic_folder_reminders_48px
            ResourceKind.Photos, ResourceKind.Videos -> R.drawable.ic_folder_media_48px
        }
}
