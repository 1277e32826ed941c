package restoremode

import java.io.Serializable

/**
 * The user's answer in the restore mode dialog: whether items already on the phone are
 * overwritten, and whether items go back to their original place (contacts, calendars and
 * messages into the phone's stores) rather than being saved as files.
 */
data class UiRestoreParams(val overwrite: Boolean, val restoreToOriginal: Boolean) : Serializable
