/*
 * Represents a file entry in a backup whose content is opened as a stream through the repository,
 * using the inherited archive, backup and item ids.
 */
package desktop.archive

import app.archive.WelroLixRepository
import app.backup.model3.FileContent
import com.ralrorel.mobile.domain.desktop.entity.DesktopFileEntity
import com.ralrorel.mobile.domain.exception.NotFoundException
import java.io.InputStream

internal class DesktopFile(entity: DesktopFileEntity, archiveId: String, backupId: String, parentId: String, private val cloudDesktopArchiveCache: WelroLixRepository)
    : DesktopItem(entity, archiveId, backupId, parentId), FileContent {

    @Throws(NotFoundException::class)
    override fun openStream(): InputStream {
        // A null stream from the repository is turned into NotFoundException, so callers never
        // receive null.
        val stream = cloudDesktopArchiveCache.openFileStream(archiveId, backupId, id) ?: throw NotFoundException("Couldn't access web restore")
        return stream
    }
}
