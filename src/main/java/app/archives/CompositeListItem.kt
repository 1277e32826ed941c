/*
 * A single row in the composite archives list, either a section header or a device row that merges
 * archives from one or more destinations. addArchive updates the shared fields from each archive
 * added. Ordering sorts by section, then by name, and equality uses only section and name.
 */
package app.archives

import android.view.View
import app.backup.model2.DateFormatter
import app.backup.model3.Backup
import app.model.BackupKind
import app.model.DeviceClass
import app.model.Platform
import java.util.LinkedList

class CompositeListItem (
        val type: ArchiveSection
) : Comparable<CompositeListItem> {

    /**
     * Keeps destination ids in insertion order and drops duplicates.
     */
    val destinationIds = linkedSetOf<String>()
    var archiveId = ""
    var name = ""
    var storageType = Platform.UNKNOWN
    var deviceType = DeviceClass.UNKNOWN
    var platformType = BackupKind.UNKNOWN
    var headerType: Header? = null
    var selected = false
    val archives = LinkedList<Backup>()
    var highlighted = false
    var view: View? = null
    var encrypted = false

    /**
     * Holds the newest time parsed from any added archive's status, and stays 0 while none has a
     * status.
     */
    var lastModified: Long = 0

    val archiveCount: Int
        get() = archives.size

    /**
     * archiveId, name and deviceType take their values from the most recent archive. encrypted
     * stays true once any added archive is encrypted, and a null isEncrypted counts as false.
     */
    fun addArchive (
            destinationItemId: String,
            archive: Backup,
            deviceType: DeviceClass
    ) {
        destinationIds += destinationItemId
        archives.add(archive)
        archiveId = archive.id
        name = archive.deviceName
        encrypted = encrypted or (archive.isEncrypted == true)
        this.deviceType = deviceType
        archive.status?.let {
            lastModified = Math.max(this.lastModified, DateFormatter.parseIsoTime(it))
        }
    }

    fun hasHeaderType(): Boolean {
        return headerType != null
    }

    /**
     * Sorts by section enum order first, then by name. For example, two rows in the same section
     * named "A" and "B" sort with "A" first.
     */
    override fun compareTo (other: CompositeListItem): Int {

        return compareValues(type, other.type).let {
            if (it == 0) {
                compareValues(name, other.name)
            } else {
                it
            }
        }
    }

    override fun toString(): String {
        return "type=$type, header=${hasHeaderType()}, id=$archiveId, name=$name, into=$destinationIds"
    }

    /**
     * Uses only type and name, matching equals, so two rows with the same section and name are
     * equal even if their archives differ.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is CompositeListItem -> {
                type == other.type && name == other.name
            }
            else -> false
        }

    }

    enum class Header {
        REGULAR,
        INVISIBLE
    }
}
