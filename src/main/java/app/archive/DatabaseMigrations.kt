/*
 * Supplies Room schema migrations as a chain from version 50 to 53, each a fresh Migration that
 * runs raw SQL. Step 50→51 adds the DestinationIp table and two Servers columns, 51→52 adds a
 * checkCertificate flag, and 52→53 adds an archiveId column.
 */
package app.archive

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import logging.Logger

object DatabaseMigrations {
    fun firstMigration(): Migration = object : Migration(50, 51) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // ON DELETE CASCADE removes these rows automatically when their Destinations row is
            // deleted.
            database.execSQL("CREATE TABLE `DestinationIp` (`destinationItemId` TEXT NOT NULL, `ip` TEXT NOT NULL, PRIMARY KEY(`destinationItemId`, `ip`), FOREIGN KEY(`destinationItemId`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            database.execSQL("ALTER TABLE `Servers` ADD COLUMN `bonjourServiceName` TEXT")
            database.execSQL("ALTER TABLE `Servers` ADD COLUMN `fingerprint` TEXT")
            database.execSQL("DELETE FROM `Destinations` WHERE type = 0")
        }
    }

    fun secondMigration(): Migration = object : Migration(51, 52) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // add check certificate flag
            database.execSQL("ALTER TABLE `Servers` ADD COLUMN `checkCertificate` INTEGER NOT NULL DEFAULT 1")
        }
    }

    fun thirdMigration(): Migration = object : Migration(52, 53) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // add archive id column to destinations
            Logger.warn("MIGRATION FIXME Migrating database to add archiveId")
            // SQLite needs a default when adding a NOT NULL column, so existing rows get an empty
            // archiveId.
            database.execSQL("ALTER TABLE `Destinations` ADD COLUMN `archiveId` TEXT NOT NULL DEFAULT ''")
        }
    }
}
