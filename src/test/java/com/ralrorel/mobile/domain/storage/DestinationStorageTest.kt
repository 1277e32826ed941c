package com.ralrorel.mobile.domain.storage

import android.app.Application
import app.archive.DatabaseBackupInfoRepository
import app.archive.DatabaseOriginStore
import app.backup.model.BackupEntity
import app.backup.model.DestinationIpEntity
import app.backup.model.MapsEntity
import app.di.Destination
import app.di.DestinationType
import app.di.DiscoveryConfig
import app.operation2.TimeInterval
import backup.toDestination
import backup.toDiscoveryEntity
import com.ralrorel.mobile.domain.exception.NoDiFoundException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

/** Destinations with their servers, addresses and backups, through the DAOs DestinationItemRepository uses. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DestinationStorageTest {
    private val db = openDatabase(RuntimeEnvironment.getApplication())

    @After
    fun close() = db.close()

    private fun destination(id: String, path: String, meta: Map<String, String>): Destination =
        Proxy.newProxyInstance(Destination::class.java.classLoader, arrayOf(Destination::class.java)) { _, method, _ ->
            when (method.name) {
                "getId" -> id
                "getPath" -> path
                "getType" -> DestinationType.LOCAL
                "getOrigin" -> "https://192.0.2.7:4443"
                "getMetadata" -> meta
                else -> throw UnsupportedOperationException(method.name)
            }
        } as Destination

    /** The writes DestinationItemRepository.createItem makes. */
    private fun create(item: Destination, config: DiscoveryConfig?) {
        db.resourceDao.save(toDestination(item))
        db.cacheDao.save(toDiscoveryEntity(item, config, false))
        db.settingsDao.saveJobs(config!!.ips!!.map { DestinationIpEntity(item.id, it) })
        db.taskDao.saveJob(BackupEntity(item.id))
    }

    @Test
    fun aDestinationIsSavedReadBackAndRemovedWithAllItsRows() {
        val item = destination("d1", "archive-1", mapOf("name" to "Desk", "sourceName" to "Phone"))
        create(item, DiscoveryConfig(origin = "https://192.0.2.7:4443", bonjourServiceName = "desk._wrm._tcp",
            fingerprint = "AB:CD", ips = listOf("192.0.2.7", "198.51.100.2")))

        val stored = db.resourceDao.getAllDestinations()!!.single()
        assertEquals(listOf("d1", "archive-1", DestinationType.LOCAL, "https://192.0.2.7:4443"),
            listOf(stored.id, stored.archiveId, stored.type, stored.origin))
        assertEquals(mapOf("name" to "Desk", "sourceName" to "Phone"), stored.meta!!.values)

        val origins = DatabaseOriginStore("d1", db)
        assertFalse(origins.isEnabled())
        val config = origins.getDeviceInfo()!!
        assertEquals("desk._wrm._tcp", config.bonjourServiceName)
        assertEquals("AB:CD", config.fingerprint)
        assertEquals(setOf("192.0.2.7", "198.51.100.2"), config.ips!!.toSet())

        // A fresh backup record: archive not created yet, nothing paused.
        val info = DatabaseBackupInfoRepository("d1", db).getBackupInfo()
        assertEquals(-1L, info.backupId)
        assertEquals(TimeInterval.NONE, info.pauseType)

        db.policyDao.save(MapsEntity("d1"))
        db.resourceDao.deleteById("d1")
        assertNull(db.resourceDao.get("d1"))
        assertNull(db.cacheDao.get("d1"))
        assertNull(db.cacheDao.getDiscoveryConfig("d1"))
        assertNull(db.taskDao.get("d1"))
        assertNull(db.policyDao.get("d1"))
        assertThrows(NoDiFoundException::class.java) { DatabaseBackupInfoRepository("d1", db).getBackupInfo() }
    }

    @Test
    fun anUpdateReplacesArchiveIdAndMetadata() {
        create(destination("d2", "", mapOf()), DiscoveryConfig(ips = emptyList()))
        db.resourceDao.update(toDestination(destination("d2", "archive-2", mapOf("name" to "New"))))
        val stored = db.resourceDao.get("d2")!!
        assertEquals("archive-2", stored.archiveId)
        assertEquals("New", stored.meta!!.values["name"])
    }

    @Test
    fun backupInfoChangesAreStoredWholeAndAMissingRecordIsRecreated() {
        db.addDestination("d3")
        val repository = DatabaseBackupInfoRepository("d3", db)
        repository.observe {
            it.archiveId = "a3"
            it.backupId = 7
            it.pauseType = TimeInterval.LONG
            it.startAt = 1234L
            it.disabled = true
        }
        val info = repository.getBackupInfo()
        assertEquals(listOf<Any?>("a3", 7L, TimeInterval.LONG, 1234L, true),
            listOf(info.archiveId, info.backupId, info.pauseType, info.startAt, info.disabled))

        // Without a task row, reading recreates the default one while the destination exists.
        repository.remove()
        assertEquals(-1L, repository.findBackupInfo()!!.backupId)
    }

    @Test
    fun theOriginStoreKeepsServerDetailsAndNeedsANameOrAddressForDiscovery() {
        db.addDestination("d4")
        val store = DatabaseOriginStore("d4", db)
        store.setFrom("qr")
        store.setOrigin("https://198.51.100.9:4443")
        store.setVersionPair("8.1" to 42)
        val fresh = DatabaseOriginStore("d4", db)
        assertEquals("qr", fresh.getFrom())
        assertEquals("https://198.51.100.9:4443", fresh.getOrigin())
        assertEquals("8.1" to 42, fresh.getVersionPair())
        // An origin alone is not enough to find the server.
        assertNull(fresh.getDeviceInfo())
        store.setVersionPair(null)
        assertNull(fresh.getVersionPair())
    }
}
