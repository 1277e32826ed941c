package app.backup.model3

/**
 * Media, disks, contacts and groups come back as a Sequence of lists, so callers read each list in
 * turn. isOnline, getLastSeen and getUsedSpace may be null.
 */
interface Device: ItemSource, Identifiable {
    fun getMediaItems(refresh: Boolean, showDeleted: Boolean): Sequence<List<MediaItem>>

    fun isOnline(): Boolean?

    fun getHostName(): String

    fun getLastSeen(): Long?

    fun getDisks(refresh: Boolean, showDeleted: Boolean): Sequence<List<Disk>>

    fun getStatus(): String

    fun getModel(): String

    fun sync()

    fun getDevice(
        getType: RetrievalStrategy = RetrievalStrategy.REFRESH,
        silentForPassword: Boolean = false
    ): DeviceView

    fun getContacts(refresh: Boolean, showDeleted: Boolean = false): Sequence<List<Contact>>

    fun getUsedSpace(): Long?

    fun getContactGroups(
        refresh: Boolean,
        showDeleted: Boolean
    ): Sequence<List<ContactGroup>>
}
