/*
 * Holds fixed lookup tables that turn resource kinds, device classes, backup process types and
 * process states into the identifiers and texts reported in a device status. Callers read the
 * tables through the getters. A plain get returns null for keys that are not listed, and addToList
 * then skips that null.
 */
package app.statusreporter

import app.backup.dashboard.BackupDashboard
import app.model.DeviceClass
import app.model.ResourceKind

object StatusMappings {
    /**
     * A key missing here makes a getValue lookup throw NoSuchElementException, so every
     * ResourceKind looked up that way needs an entry.
     */
    private val contentTypeIds: Map<ResourceKind, String> =
        mapOf(
            ResourceKind.Contacts to "7C28061F-0B27-4C21-A448-B5E5CB4015E4",
            ResourceKind.Photos to "D928B65A-A209-43E9-BDC5-3CB7F6276DA5",
            ResourceKind.Videos to "890DDE57-3C2D-4CB8-AE31-E74F2B44F8A5",
            ResourceKind.Calendars to "F0DC9D89-67EF-4698-8E5F-8A9C212A8B3D",
            ResourceKind.Reminders to "AD92D7FE-885F-4532-A6B4-BA03C73823A7",
            ResourceKind.Messages to "BA1320E0-829D-4FC4-928A-A57467674D36",
        )

    private val platformNames: Map<DeviceClass, String> = mapOf(
        DeviceClass.UNKNOWN to "Unknown",
        DeviceClass.PHONE to "Phone",
        DeviceClass.TABLET to "Tablet"
    )

    /**
     * ANALYZE and HASHES are reported as "backup". Types that are not listed, such as IDLE, add no
     * phase text.
     */
    private val phaseTexts: Map<BackupDashboard.ProcessType, String> = mapOf(
        BackupDashboard.ProcessType.BACKUP to "backup",
        BackupDashboard.ProcessType.ANALYZE to "backup",
        BackupDashboard.ProcessType.HASHES to "backup",
        BackupDashboard.ProcessType.RESTORE to "recover"
    )

    /**
     * States that are not listed add no state text, so an idle process yields an empty info list.
     */
    private val stateTexts: Map<BackupDashboard.ProcessState, String> = mapOf(
        BackupDashboard.ProcessState.ERROR to "interactionRequired",
        BackupDashboard.ProcessState.PERMISSIONS_REQUIRED to "interactionRequired",
        BackupDashboard.ProcessState.PASSWORD_REQUIRED to "interactionRequired",
        BackupDashboard.ProcessState.CANCELING to "canceling",
    )

    fun MutableList<String>.addToList(value: String?) {
        addIfNotNull(value)
    }

    fun getPlatformNames() = platformNames

    fun getStateTexts() = stateTexts

    fun getPhaseTexts() = phaseTexts

    fun getContentTypeIds() = contentTypeIds
}

/**
 * Adds e only when it is non-null. The null branch's value is discarded, leaving the list
 * unchanged.
 */
private fun <E : Any> MutableList<E>.addIfNotNull(e: E?) {
    when (e) {
        null -> this
        else -> this.add(e)
    }
}
