package app.archive

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import app.di.DestinationType
import com.ralrorel.mobile.domain.storage.openDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseMigrationsTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The schema of version 50: no DestinationIp table, no archiveId, no discovery or certificate columns. */
    private fun createVersion50() {
        val file = context.getDatabasePath("Storage.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE `Destinations` (`id` TEXT NOT NULL, `type` INTEGER NOT NULL, `origin` TEXT NOT NULL, `meta` TEXT, PRIMARY KEY(`id`, `type`, `origin`))",
                "CREATE UNIQUE INDEX `index_Destinations_id` ON `Destinations` (`id`)",
                "CREATE TABLE `Servers` (`id` TEXT NOT NULL, `from` TEXT NOT NULL, `origin` TEXT NOT NULL, `ams` TEXT, `discoveryHost` TEXT, `discoveryPort` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`id`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE UNIQUE INDEX `index_Servers_id` ON `Servers` (`id`)",
                "CREATE TABLE `Maps` (`id` TEXT NOT NULL, `archivePasswords` TEXT NOT NULL, `tokens` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`id`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE UNIQUE INDEX `index_Maps_id` ON `Maps` (`id`)",
                "CREATE TABLE `Backups` (`id` TEXT NOT NULL, `archiveId` TEXT NOT NULL, `backupId` INTEGER NOT NULL, `deviceName` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `possibleResources` INTEGER NOT NULL, `desiredResources` INTEGER NOT NULL, `encrypted` INTEGER NOT NULL, `archiveSize` INTEGER NOT NULL, `creationTime` TEXT NOT NULL, `commitTime` TEXT NOT NULL, `committed` INTEGER NOT NULL, `compressedSize` INTEGER NOT NULL, `userDataSize` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `error` TEXT NOT NULL, `hasResourcesToBackUp` INTEGER NOT NULL, `firstBackupStarted` INTEGER NOT NULL, `backedUpResources` INTEGER NOT NULL, `pauseType` INTEGER NOT NULL, `lastBackupFailureType` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `startAt` INTEGER, `disabled` INTEGER NOT NULL, PRIMARY KEY(`id`, `archiveId`), FOREIGN KEY(`id`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE UNIQUE INDEX `index_Backups_id` ON `Backups` (`id`)",
                "CREATE TABLE `BackedUpResource` (`destinationItemId` TEXT NOT NULL, `id` TEXT NOT NULL, `type` INTEGER NOT NULL, `hash` INTEGER NOT NULL, `serverItemId` TEXT NOT NULL, PRIMARY KEY(`destinationItemId`, `id`, `type`), FOREIGN KEY(`destinationItemId`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE TABLE `BackedUpResourceBackupVersion` (`destinationItemId` TEXT NOT NULL, `backupId` TEXT NOT NULL, PRIMARY KEY(`destinationItemId`), FOREIGN KEY(`destinationItemId`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE TABLE `AnalyzedResource` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `destinationItemId` TEXT NOT NULL, `resourceId` TEXT NOT NULL, `type` INTEGER NOT NULL, `state` INTEGER NOT NULL, `parentPath` TEXT, `serverItemId` TEXT, `hash` INTEGER, `resourceData` TEXT, `uploaded` INTEGER NOT NULL, FOREIGN KEY(`destinationItemId`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE UNIQUE INDEX `index_AnalyzedResource_destinationItemId_id_type` ON `AnalyzedResource` (`destinationItemId`, `id`, `type`)",
                "CREATE TABLE `AnalyzedResourceStatistics` (`destinationItemId` TEXT NOT NULL, `type` INTEGER NOT NULL, `addedItemsDataSize` INTEGER NOT NULL, `addedItemsDataUploadedSize` INTEGER NOT NULL, PRIMARY KEY(`destinationItemId`, `type`), FOREIGN KEY(`destinationItemId`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE TABLE `PresentAnalyzedResource` (`destinationItemId` TEXT NOT NULL, `type` INTEGER NOT NULL, `id` TEXT NOT NULL, PRIMARY KEY(`destinationItemId`, `type`, `id`), FOREIGN KEY(`destinationItemId`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE TABLE `ResourceTypesScheduledForAnalysis` (`destinationItemId` TEXT NOT NULL, `analyzedResources` INTEGER NOT NULL, PRIMARY KEY(`destinationItemId`), FOREIGN KEY(`destinationItemId`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE TABLE `UnstructuredData` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parentId` INTEGER NOT NULL, `typeId` INTEGER NOT NULL, `data` TEXT NOT NULL, `type` INTEGER, `size` INTEGER NOT NULL, `uploadAsChunks` INTEGER NOT NULL, FOREIGN KEY(`parentId`) REFERENCES `AnalyzedResource`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE INDEX `index_UnstructuredData_parentId` ON `UnstructuredData` (`parentId`)",
                "CREATE TABLE `PeriodicOperation` (`id` INTEGER NOT NULL, `startAt` INTEGER, PRIMARY KEY(`id`))",
                "INSERT INTO Destinations VALUES ('cloud-1', 1, 'https://cloud.example', '{\"name\":\"Cloud\"}')",
                "INSERT INTO Destinations VALUES ('old-0', 0, 'https://old.example', NULL)",
                "INSERT INTO Servers VALUES ('cloud-1', 'login', 'https://cloud.example', 'https://ams.example', NULL, NULL)",
                "INSERT INTO Maps VALUES ('cloud-1', '{\"a1\":\"secret\"}', '{}')",
                "INSERT INTO Backups VALUES ('cloud-1', 'a1', 5, 'Phone', 'dev', 1, 1, 0, 10, '', '', 1, 0, 0, 0, 'NONE', 0, 1, 3, 0, 0, 0, NULL, 0)",
            ).forEach(db::execSQL)
            db.version = 50
        }
    }

    @Test
    fun aVersion50DatabaseReachesVersion53KeepingItsRows() {
        createVersion50()
        val db = openDatabase(context)
        try {
            val destination = db.resourceDao.get("cloud-1")!!
            assertEquals(DestinationType.CLOUD, destination.type)
            assertEquals("", destination.archiveId)
            assertEquals("Cloud", destination.meta!!.values["name"])
            // Destinations of the retired type 0 are dropped by the first migration.
            assertNull(db.resourceDao.get("old-0"))

            val server = db.cacheDao.get("cloud-1")!!
            assertEquals("https://ams.example", server.title)
            assertTrue("certificates are checked by default", server.active)
            assertNull(server.sourceUrl)

            assertEquals(5L, db.taskDao.get("cloud-1")!!.size)
            assertEquals("secret", db.policyDao.get("cloud-1")!!.primaryStore.values["a1"])
            // The table the first migration adds is usable.
            db.settingsDao.saveJobs(listOf(app.backup.model.DestinationIpEntity("cloud-1", "192.0.2.1")))
            assertEquals(listOf("192.0.2.1"), db.cacheDao.getDiscoveryConfig("cloud-1")!!.ips)
        } finally {
            db.close()
        }
    }
}
