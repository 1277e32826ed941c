package app.backup.model3

/**
 * Media, disks, contacts and message threads come back as a Sequence of lists, so callers read
 * each list in turn. lastSeen, usedSpace, status, model and the device view may be null.
 */
interface Device: ItemSource, Identifiable {
    fun getMediaItems(refresh: Boolean, showDeleted: Boolean): Sequence<List<MediaItem>>

    val isOnline: Boolean

    val hostName: String

    val lastSeen: Long?

    fun getDisks(refresh: Boolean, showDeleted: Boolean): Sequence<List<Disk>>

    val status: String?

    val model: String?

    fun sync()

    fun getDevice(
        getType: RetrievalStrategy = RetrievalStrategy.REFRESH,
        silentForPassword: Boolean = false
    ): DeviceView?

    fun getContacts(refresh: Boolean, showDeleted: Boolean = false): Sequence<List<Contact>>

    val usedSpace: Long?

    fun getMessageThreads(
        refresh: Boolean,
        showDeleted: Boolean
    ): Sequence<List<ContactGroup>>
}
