package app.archive

import logging.Logger

object DatabaseMigrations {
    val migration50To51 = object : s0.b_2(50, 51) {
        override fun a(database: v0.i_2) {
            // The composite key allows each IP once per destination, and rows are deleted with
            // their destination by the cascade.
            database.p("CREATE TABLE `DestinationIp` (`destinationItemId` TEXT NOT NULL, `ip` TEXT NOT NULL, PRIMARY KEY(`destinationItemId`, `ip`), FOREIGN KEY(`destinationItemId`) REFERENCES `Destinations`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            database.p("ALTER TABLE `Servers` ADD COLUMN `bonjourServiceName` TEXT")
            database.p("ALTER TABLE `Servers` ADD COLUMN `fingerprint` TEXT")
            database.p("DELETE FROM `Destinations` WHERE type = 0")
        }
    }

    val migration51To52 = object : s0.b_2(51, 52) {
        override fun a(database: v0.i_2) {
            // add check certificate flag
            database.p("ALTER TABLE `Servers` ADD COLUMN `checkCertificate` INTEGER NOT NULL DEFAULT 1")
        }
    }

    val migration52To53 = object : s0.b_2(52, 53) {
        override fun a(database: v0.i_2) {
            // add archive id column to destinations
            Logger.warn("MIGRATION FIXME Migrating database to add archiveId")
            // Adding a NOT NULL column needs a default, so existing rows get an empty archiveId.
            database.p("ALTER TABLE `Destinations` ADD COLUMN `archiveId` TEXT NOT NULL DEFAULT ''")
        }
    }
}
