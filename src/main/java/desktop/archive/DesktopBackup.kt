/*
 * Wraps a backup entity inside an archive. It parses the creation time once and builds a key that
 * pairs the archive id with the backup id. It delegates listing and item lookup to the shared
 * repository.
 */
package desktop.archive

import app.archive.WelroLixRepository
import app.backup.model3.Identifiable
import app.backup.model3.ItemId
import app.backup.model3.NamedItem
import app.backup.model3.RetrievalStrategy
import com.ralrorel.mobile.domain.desktop.entity.DesktopBackupEntity

internal class DesktopBackup(entity: DesktopBackupEntity, private val archiveId: String, private val archiveCache: WelroLixRepository) :
    NamedItem {
    override val name = entity.name
    /**
     * If the string is missing or unparseable, parseDate yields 0.
     */
    private val creationTime = parseDate(entity.creationTime)
    val id = entity.id
    private val size = entity.size
    private val backupKey = BackupId(archiveId, id)

    override val itemId: BackupId get() = backupKey

    override fun listFiles(retrievalStrategy: RetrievalStrategy): Sequence<List<DesktopItem>> {
        // An empty parent id is passed here, whereas folders pass their own id as the parent.
        return archiveCache.listFiles(archiveId, id, "", retrievalStrategy)
    }

    override fun getItem(id: ItemId, refresh: Boolean): Identifiable? {
        return archiveCache.getItem(id, refresh)
    }
}
