package app.remote

import app.backup.model3.Identifiable
import java.io.InputStream

/**
 * Represents a remote item on the backup server.
 */
interface RemoteItem : Identifiable {
    val metadata: Map<String, Any?>

    val version: Long

    override val itemId: ResourcePath

    val id: String

    /**
     * Returns null by default; items with downloadable content override it.
     */
    fun openStream(): InputStream? = null

}
