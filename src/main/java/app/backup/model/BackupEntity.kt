/*
 * Mutable record of one backup, keyed by a string id. Every other property is set after
 * construction and starts from a default: size starts at -1, and version and revision start from
 * AppConfig.permissionCount.
 */
package app.backup.model

import app.archive.ErrorType
import app.backup.model2.AppConfig
import app.operation2.OperationState
import app.operation2.TimeInterval

class BackupEntity(
    val id: String,
) {
    var isHidden: Boolean = false

    var lastModified: Long = 0

    var isDeleted: Boolean = false

    var createdAt: Long = 0

    var updatedAt: Long = 0

    var expiresAt: Long = 0

    var completedAt: Long = 0

    var isEncrypted: Boolean = false

    var retryCount: Int = 0

    var priority: Int = 0

    var parentId: Long? = null

    var isPinned: Boolean = false

    var name: String = ""

    var size: Long = -1

    var path: String = ""

    var origin: String = ""

    var version: Int = AppConfig.permissionCount

    var revision: Int = AppConfig.permissionCount

    var mimeType: String = ""

    var checksum: String = ""

    var status: ErrorType = ErrorType.NONE

    var state: TimeInterval = TimeInterval.NONE

    var kind: OperationState = OperationState.NONE

    /**
     * Identity is the id alone, so two instances with the same id but different metadata are equal
     * and hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BackupEntity) return false

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "BackupEntity(id=$id)"

    /**
     * The empty companion object lets extension functions be declared on BackupEntity itself.
     */
    companion object;
}
