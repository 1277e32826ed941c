package app.archive

import app.backup.model3.RetrievalStrategy
import app.remote.MobileArchiveItem
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.ralrorel.mobile.domain.exception.NoForegroundPasswordResolverException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.CloudStandIn
import standin.Received
import standin.desktop.DesktopStandIn
import standin.logInToCloud
import standin.offMain
import standin.pairComputer

/**
 * Remote archives and their backups listed (job F1's sources) from both stand-ins, through the
 * running app's destinations: a cloud account's mobile archives (CloudArchiveCache, MobileArchiveItem)
 * and a computer's own archives (WelroLixRepository, DesktopArchive).
 */
@RunWith(RobolectricTestRunner::class)
class RemoteArchivesTest {
    private val cloud = CloudStandIn().apply { start(); addAccount(CloudStandIn.Account("ann@example.org", "secret")) }
    private val desktop = DesktopStandIn().start()

    @After
    fun tearDown() {
        cloud.stop()
        desktop.stop()
    }

    /** Stores a resource as the app's upload creates it (a POST to the collection). */
    private fun post(collection: String, json: String): JsonObject {
        val reply = cloud.wrm.handle(Received("POST", collection, emptyMap(), mapOf("content-type" to "application/json"), json.toByteArray()))
        return JsonParser.parseString(String(reply.body)).asJsonObject
    }

    @Test
    fun theCloudsMobileArchivesAndTheirBackupsAreListed() {
        val archive = post(cloud.wrm.archivesPath, """{"deviceInfo":{"displayName":"Old phone","id":"old-phone","link":""},"name":"old-phone","links":{}}""")
        repeat(2) { post(archive["link"].asString + "backups/", """{"inherit":1,"type":"FULL"}""") }

        val destination = logInToCloud(cloud, "ann@example.org", "secret")
        val archives = offMain { destination.certificates.listComputers(true) }

        assertEquals(listOf("old-phone"), archives.map { it.id })
        assertEquals(2, offMain { (archives.single() as MobileArchiveItem).listBackups(true) }.size)
    }

    @Test
    fun aComputersArchivesAndTheirLatestBackupAreListed() {
        desktop.addArchive(DesktopStandIn.Archive("a1", "Office PC", "m1")).backups +=
            listOf(DesktopStandIn.Backup("b2", "Tuesday", "2024-05-07T10:00:00Z"), DesktopStandIn.Backup("b1", "Monday", "2024-05-06T10:00:00Z"))

        val computer = pairComputer(desktop)
        val plans = offMain { computer.securityPolicy.listPlans(RetrievalStrategy.REFRESH).flatten().toList() }

        assertEquals(listOf("Office PC"), plans.map { it.deviceName })
        assertEquals("Tuesday", offMain { plans.single().getRecoveryPoint(RetrievalStrategy.REFRESH) }?.name)
    }

    @Test
    fun aProtectedArchivesBackupsAreListedOnlyOnceItsPasswordIsGiven() {
        desktop.addArchive(DesktopStandIn.Archive("a2", "Laptop", "m2", password = "pw")).backups +=
            DesktopStandIn.Backup("b1", "Monday", "2024-05-06T10:00:00Z")
        val computer = pairComputer(desktop)
        val laptop = offMain { computer.securityPolicy.listPlans(RetrievalStrategy.REFRESH).flatten().single() }
        assertEquals(true, laptop.isEncrypted)

        // No password saved and no screen to ask for one: the listing fails.
        val error = runCatching { offMain { laptop.getRecoveryPoint(RetrievalStrategy.REFRESH) } }.exceptionOrNull()
        assertTrue(error.toString(), generateSequence(error) { it.cause }.any { it is NoForegroundPasswordResolverException })
        // The password given (as the unlock dialog gives it) opens the archive.
        offMain { computer.retentionSettings.openEncrypted(laptop, "pw").blockingAwait() }
        assertEquals("Monday", offMain { laptop.getRecoveryPoint(RetrievalStrategy.REFRESH) }?.name)
    }
}
