package app.archives

import app.backup.model3.BackupPlan2
import app.backup.model3.BackupPlan2.BackupType
import app.backup.model3.Computer
import app.model.DeviceClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.proxy

/** Job F1: how the Files tab sorts archives into its sections and merges one device's archives into a row. */
class ArchiveSectionsTest {

    private fun plan(type: BackupType, name: String = "PC", encrypted: Boolean? = null): BackupPlan2 = proxy { method, _ ->
        when (method) {
            "getPlanType" -> type
            "getId" -> "$name-$type"
            "getDeviceName" -> name
            "isEncrypted" -> encrypted
            "getStatus" -> null
            else -> null
        }
    }

    @Test
    fun phonesGoToMobileAndDesktopPlansByTheirType() {
        assertEquals(ArchiveSection.MOBILE, toSection(proxy<Computer> { _, _ -> null }))
        assertEquals(ArchiveSection.DESKTOP_SYNC, toSection(plan(BackupType.SYNC)))
        assertEquals(ArchiveSection.DESKTOP_ARCHIVES, toSection(plan(BackupType.ARCHIVE)))
        assertEquals(ArchiveSection.DESKTOP_BACKUPS, toSection(plan(BackupType.SQL)))
    }

    @Test
    fun aRowStaysEncryptedOnceAnyOfItsArchivesIs() {
        val row = CompositeListItem(ArchiveSection.DESKTOP_BACKUPS)
        row.addArchive("d1", plan(BackupType.FILE, encrypted = true), DeviceClass.DESKTOP)
        row.addArchive("d2", plan(BackupType.IMAGE, encrypted = null), DeviceClass.DESKTOP)
        assertTrue(row.encrypted)
        assertEquals(listOf("d1", "d2"), row.destinationIds.toList())
        assertEquals(2, row.archiveCount)
    }
}
