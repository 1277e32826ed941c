package app.statusreporter

import android.app.Application
import androidkeystore.AndroidKeyStoreStandIn
import app.archive.DatabaseBackupInfoRepository
import app.model.ResourceKind
import com.ralrorel.mobile.domain.storage.addDestination
import com.ralrorel.mobile.domain.storage.openDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.ARCHIVE_ID
import standin.CloudGraph
import standin.CloudStandIn
import standin.DESTINATION_ID

/**
 * Device status reporting to the AMS (job B6) and the device's backup permission, against the
 * cloud stand-in after a password log-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StatusReporterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = openDatabase(context).apply { addDestination(DESTINATION_ID) }
    private val cloud = CloudStandIn().apply { start() }
    private val account = cloud.addAccount(CloudStandIn.Account("user@example.org", "secret", shard = "eu-7"))
    private val graph = run {
        AndroidKeyStoreStandIn.install()
        CloudGraph(cloud, context, db).apply { passwordLogin("user@example.org", "secret") }
    }

    @After
    fun tearDown() {
        graph.statusReporter.stop()
        cloud.stop()
        db.close()
    }

    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(condition())
    }

    @Test
    fun registeringPostsAnEmptyStatusThenPutsItToTheDeviceLink() {
        graph.statusReporter.registerDevice(ARCHIVE_ID)

        val (post, put) = cloud.received.filter { it.path.startsWith("/ams/v1/devices/") }
        assertEquals("POST /ams/v1/devices/", "${post.method} ${post.path}")
        assertEquals("PUT /ams/v1/devices/$ARCHIVE_ID/", "${put.method} ${put.path}")
        assertEquals(listOf("eu-7", "eu-7"), listOf(post.header("Shard"), put.header("Shard")))
        val status = cloud.devices.getValue(ARCHIVE_ID).status!!
        assertEquals("unknown", status["status"].asString)
        assertEquals("Pixel", status["systemInfo"].asJsonObject["model"].asString)
    }

    @Test
    fun startedItReportsTheBackupAndDeletesTheDeviceWhenTheBackupIsGone() {
        val backups = DatabaseBackupInfoRepository(DESTINATION_ID, db)
        backups.observe {
            it.archiveId = ARCHIVE_ID
            it.desiredResources = ResourceKind.toInt(setOf(ResourceKind.Contacts))
        }

        graph.statusReporter.start()
        awaitUntil { cloud.devices[ARCHIVE_ID]?.status != null }
        val status = cloud.devices.getValue(ARCHIVE_ID).status!!
        assertEquals("ok", status["status"].asString)
        assertEquals("7C28061F-0B27-4C21-A448-B5E5CB4015E4",
            status["backupPlan"].asJsonObject["options"].asJsonObject["specificParameters"].asJsonObject["inclusionRules"]
                .asJsonObject["rules"].asJsonArray.single().asString)

        backups.remove()
        awaitUntil { cloud.devices[ARCHIVE_ID] == null }
        assertEquals("DELETE", cloud.received.last { it.path == "/ams/v1/devices/$ARCHIVE_ID/" }.method)
    }

    @Test
    fun stoppedAndStartedAgainItDeletesTheDeviceOnce() {
        val backups = DatabaseBackupInfoRepository(DESTINATION_ID, db)
        backups.observe { it.archiveId = ARCHIVE_ID }
        graph.statusReporter.start()
        graph.statusReporter.stop()
        graph.statusReporter.start()
        awaitUntil { cloud.devices[ARCHIVE_ID]?.status != null }

        backups.remove()
        awaitUntil { cloud.devices[ARCHIVE_ID] == null }
        Thread.sleep(1000)
        assertEquals(1, cloud.received.count { it.method == "DELETE" && it.path == "/ams/v1/devices/$ARCHIVE_ID/" })
    }

    @Test
    fun theDeviceGetsABackupPermissionOnlyWhereTheAccountGrantsOne() {
        assertFalse(graph.accountInfo.getFolderInfo(ARCHIVE_ID, false))
        account.grantsBackupPermission = false
        assertFalse(graph.accountInfo.hasPermission(ARCHIVE_ID, true))
        account.grantsBackupPermission = true
        assertTrue(graph.accountInfo.hasPermission(ARCHIVE_ID, true))
        assertTrue(graph.accountInfo.getFolderInfo(ARCHIVE_ID, false))
        assertEquals(1L, graph.accountInfo.getQuotas(arrayOf("mobiles"), false).getValue("mobiles").used)
        assertNull(graph.accountInfo.getQuotas(arrayOf("mobiles"), false)["storage"])
    }
}
