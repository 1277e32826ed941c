/*
 * Represents a directory entry in a backup. Its children are listed through the repository, which
 * is queried with this folder's own id as the parent, so the listing descends one level at a time.
 */
package desktop.archive

import app.archive.WelroLixRepository
import app.backup.model3.FileSource
import app.backup.model3.Identifiable
import app.backup.model3.ItemId
import app.backup.model3.RetrievalStrategy
import com.ralrorel.mobile.domain.desktop.entity.DesktopFileEntity

internal class DesktopFolder(entity: DesktopFileEntity, archiveId: String, backupId: String, parentId: String, private val archiveCache: WelroLixRepository)
    : DesktopItem(entity, archiveId, backupId, parentId), FileSource {

    override fun listFiles(retrievalStrategy: RetrievalStrategy): Sequence<List<DesktopItem>> {
        return archiveCache.listFiles(archiveId, backupId, id, retrievalStrategy)
    }

    override fun getItem(id: ItemId, refresh: Boolean): Identifiable? {
        // The lookup does not depend on this folder's contents; it is delegated to the repository.
        return archiveCache.getItem(id, refresh)
    }
}
