package app.backup

import analysis.ChangeType.ADDED_OR_CHANGED
import analysis.ChangeType.DELETED
import analysis.ResourceType
import android.app.Application
import app.archive.BackupRepositoryImpl
import app.backup.model.AnalyzedResourceStatisticsEntity
import app.backup.model.BackedUpResourceEntity
import app.backup.model.DestinationBackupPair
import app.backup.model.ItemReference
import app.backup.model.ResourceAnalysis
import app.backup.model.toBackupItems
import app.backup.model.toResourceEntity
import app.model.ResourceKind
import com.ralrorel.mobile.domain.storage.addDestination
import com.ralrorel.mobile.domain.storage.openDatabase
import items.AddedItem
import items.DeletedItem
import items.StringContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/** The analyzed and backed-up resource queries the backup engine (AnalyzerStorage, StatisticsDataSource) runs. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceDaosTest {
    private val db = openDatabase(RuntimeEnvironment.getApplication()).apply { addDestination("d1") }
    private val analyzed = db.accountDao

    @After
    fun close() = db.close()

    /** What AnalyzerStorage.putResources writes for one analysis. */
    private fun putAnalysis() {
        val items = listOf(
            AddedItem(1L, ResourceType.CONTACT, listOf("a/b", "c"), 11L, "{vcard}", listOf(StringContent("note"))),
            AddedItem(2L, ResourceType.CONTACT, listOf(), 22L, "{vcard2}"),
            DeletedItem(3L, ResourceType.CONTACT, "srv-3"),
        )
        val ids = analyzed.insertResources(items.map { toResourceEntity("d1", it) })
        analyzed.updateResources(items.zip(ids).flatMap { (item, id) -> toBackupItems(item, id) })
    }

    @Test
    fun analyzedResourcesAreCountedFoundAndMarkedUploaded() {
        putAnalysis()
        assertEquals(2, analyzed.countResources("d1", ResourceType.CONTACT, ADDED_OR_CHANGED, false))
        assertEquals(1, analyzed.countResources("d1", ResourceType.CONTACT, DELETED, false))
        assertEquals(listOf(ResourceType.CONTACT), analyzed.getResourceTypes("d1"))

        val added = analyzed.getResourcesByState("d1", ResourceType.CONTACT, ADDED_OR_CHANGED, false)
        assertEquals(listOf("a\\/b/c", ""), added.map { it.parentPath })
        val content = analyzed.findResourceItems("d1", ResourceType.CONTACT, ADDED_OR_CHANGED, false).single()
        assertEquals(added.first { it.resourceId == "1" }.id, content.parentId)
        assertEquals("note", (content.createRequest() as StringContent).data)

        // Uploaded without a server id, then one with its server id.
        analyzed.updateResourceIds("d1", ResourceType.CONTACT, listOf("1", "3"))
        analyzed.updateResourceOwner("d1", ResourceType.CONTACT, "2", "srv-2")
        assertEquals(0, analyzed.countResources("d1", ResourceType.CONTACT, ADDED_OR_CHANGED, false))
        assertEquals(listOf("3"), analyzed.getResourceIds("d1"))
        assertEquals(setOf("1", "2"), analyzed.getResources("d1").map { it.resourceId }.toSet())
        assertEquals("srv-2", analyzed.getResources("d1").first { it.resourceId == "2" }.serverItemId)

        analyzed.clearDestination("d1")
        assertEquals(0, analyzed.countResources("d1", ResourceType.CONTACT, DELETED, true))
        assertTrue("content rows go with their resource",
            analyzed.findResourceItems("d1", ResourceType.CONTACT, ADDED_OR_CHANGED, true).isEmpty())
    }

    @Test
    fun pendingCountsAreObservedPerKindAndFollowWrites() {
        val counts = BackupRepositoryImpl(db).getAnalyzedCounters("d1").test()
        counts.awaitCount(1)
        assertEquals(emptyMap<ResourceKind, Long>(), counts.values().last())

        putAnalysis()
        analyzed.insertResources(listOf(toResourceEntity("d1", AddedItem(9L, ResourceType.CONTACT_GROUP, listOf(), 9L, "{g}"))))
        counts.awaitCount(2)
        val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5)
        while (counts.values().last()[ResourceKind.Contacts] != 4L && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(mapOf(ResourceKind.Contacts to 4L), counts.values().last())
        counts.dispose()
    }

    @Test
    fun backedUpResourcesReplaceOnSaveAndDeleteBySelection() {
        val files = db.fileDao
        files.saveItems(listOf(
            BackedUpResourceEntity("d1", "1", ResourceType.PHOTO, 1L, "s1"),
            BackedUpResourceEntity("d1", "2", ResourceType.PHOTO, 2L, "s2"),
            BackedUpResourceEntity("d1", "4", ResourceType.VIDEO, 4L, "s4"),
        ))
        files.saveItems(listOf(BackedUpResourceEntity("d1", "1", ResourceType.PHOTO, 10L, "s1b")))
        assertEquals(3L, files.getTotalSize("d1"))
        assertEquals(mapOf("1" to 10L, "2" to 2L), files.getItems("d1", ResourceType.PHOTO).associate { it.id to it.hash })

        files.setSelectedIds("d1", listOf("2", "3"))
        assertEquals(listOf("1"), files.getItems("d1", ResourceType.PHOTO).map { it.id })
        assertEquals(1, files.getItems("d1", ResourceType.VIDEO).size)
        files.deleteItems("d1")
        assertEquals(0L, files.getTotalSize("d1"))

        db.deviceDao.saveDestination(DestinationBackupPair("d1", "b1"))
        db.deviceDao.saveDestination(DestinationBackupPair("d1", "b2"))
        assertEquals("b2", db.deviceDao.getDestinationStatus("d1"))
        db.deviceDao.deleteDestination("d1")
        assertNull(db.deviceDao.getDestinationStatus("d1"))
    }

    @Test
    fun statisticsPresentIdsAndAnalyzedTypesAreKeptPerDestination() {
        // AnalyzerStorage writes a new row with updateEntry; StatisticsDataSource rewrites it with insertEntry.
        db.backupDao.updateEntry(AnalyzedResourceStatisticsEntity("d1", ResourceType.PHOTO, 1000L, 0L))
        val stats = db.backupDao.getState("d1", ResourceType.PHOTO)!!
        stats.addedItemsDataUploadedSize += 400L
        db.backupDao.insertEntry(stats)
        assertEquals(400L, db.backupDao.getState("d1", ResourceType.PHOTO)!!.addedItemsDataUploadedSize)
        db.backupDao.deleteByType("d1", ResourceType.PHOTO)
        assertNull(db.backupDao.getState("d1", ResourceType.PHOTO))

        db.sessionDao.saveAll(listOf(ItemReference("d1", ResourceType.MESSAGE, "5"), ItemReference("d1", ResourceType.MESSAGE, "5"),
            ItemReference("d1", ResourceType.MESSAGE_THREAD, "6")))
        assertEquals(listOf("5"), db.sessionDao.getResourceIdList("d1", ResourceType.MESSAGE))
        db.sessionDao.clearResources("d1", ResourceType.MESSAGE)
        assertEquals(listOf("6"), db.sessionDao.getResourceIdList("d1", ResourceType.MESSAGE_THREAD))
        assertTrue(db.sessionDao.getResourceIdList("d1", ResourceType.MESSAGE)!!.isEmpty())

        db.logDao.save(ResourceAnalysis("d1", setOf(ResourceType.PHOTO, ResourceType.CALENDAR_EVENT)))
        assertEquals(setOf(ResourceType.PHOTO, ResourceType.CALENDAR_EVENT), db.logDao.findByDestination("d1")!!.analyzedResources)
        assertNull(db.logDao.findByDestination("d2"))
    }
}
