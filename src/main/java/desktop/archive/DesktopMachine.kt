/*
 * Wraps a resource as a machine with an OS family. Its id and key come from the host id, and item
 * lookups are delegated to the repository.
 */
package desktop.archive

import app.archive.WelroLixRepository
import app.backup.model3.Identifiable
import app.backup.model3.ItemId
import app.backup.model3.OsInfo
import com.ralrorel.mobile.domain.cloudinfrastructure.api.AmsResource

class DesktopMachine(entity: AmsResource, private val archiveCache: WelroLixRepository) : OsInfo {
    private val hostId = entity.hostId
    val id: String
        get() = hostId

    private val title = entity.title

    /**
     * The match is exact and case-sensitive, so for example "Windows" maps to UNKNOWN.
     */
    private val osType = when (entity.osType) {
        "windows" -> OsInfo.OsFamily.WINDOWS
        "macosx" -> OsInfo.OsFamily.MAC_OS
        "linux" -> OsInfo.OsFamily.LINUX
        else -> OsInfo.OsFamily.UNKNOWN
    }

    /**
     * This line reads id, which returns hostId. It works only because hostId is declared above and
     * is therefore initialized first.
     */
    private val machineKey = MachineId(id)

    override val itemId: MachineId get() = machineKey

    override fun getItem(id: ItemId, refresh: Boolean): Identifiable? = archiveCache.getItem(id, refresh)
}
