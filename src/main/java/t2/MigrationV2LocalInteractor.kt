/*
 * Works out whether the running app is the new package of a known old/new package pair and whether
 * the old package is still installed, and rewrites the alias of a stored destination during
 * migration. findMigrationSource and isMigrationTarget read only the app's own package name and
 * the installed package list. migrateId and resetMigrationId load a destination by id from
 * DestinationRepository, change it, and save it back, so edits reach storage only through
 * saveDestination.
 */
package t2

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import logging.Logger2
import app.di.DestinationRepository
import device.DeviceInfo

class MigrationV2LocalInteractor(
        private val context: Context,
        private val androidDevice: DeviceInfo,
        private val destinationManager: DestinationRepository,
) {

    @SuppressLint("QueryPermissionsNeeded")
    fun findMigrationSource(): MigratedApp {
        val packages = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        // Picks the entry whose newPackageId equals this app's package, then keeps it only if its
        // oldPackageId is among the installed apps; either miss yields NONE. For example, running
        // as RALROREL_MOBILE's new package with its old package installed returns RALROREL_MOBILE,
        // and without the old package it returns NONE.
        return MigratedApp.values()
                .firstOrNull { it.newPackageId == context.packageName }
                ?.takeIf { id -> packages.any { app ->
                    app.packageName == id.oldPackageId
                } } ?:
                MigratedApp.NONE
    }

    fun isMigrationTarget(): Boolean {
        // True for the new package of any of the four non-NONE entries; unlike
        // findMigrationSource, it does not check whether the old package is installed.
        return context.packageName == MigratedApp.RALROREL_MOBILE.newPackageId
                || context.packageName == MigratedApp.RALROREL_MOBILE_DEBUG.newPackageId
                || context.packageName == MigratedApp.RALROREL_CYBER_PROTECT.newPackageId
                || context.packageName == MigratedApp.RALROREL_CYBER_PROTECT_DEBUG.newPackageId
    }

    fun migrateId(destinationId: String, migrationDeviceId: String) {
        val destination = destinationManager.getDestinationById(destinationId)
        Logger2.logger("Migrating (V2) ID from ${destination.path} to $migrationDeviceId")
        // Overwrites the alias without checking whether it already equals the given ID.
        destination.setAlias(migrationDeviceId)
        destinationManager.saveDestination(destination)
    }

    fun resetMigrationId(destinationId: String) {
        val destination = destinationManager.getDestinationById(destinationId)
        val migrationId = androidDevice.id
        // Only rewrites when the current path differs from the device ID, so a repeated call just
        // logs and saves nothing.
        if (destination.path != migrationId) {
            Logger2.logger("Resetting migration (V2) ID from ${destination.path} to $migrationId")
            // The key reset and the alias change are both persisted by the single saveDestination
            // call below.
            destination.encryptionKey.reset()
            destination.setAlias(migrationId)
            destinationManager.saveDestination(destination)
        } else {
            Logger2.logger("Resetting migration was not required.")
        }
    }

    enum class MigratedApp(
            val oldPackageId: String,
            val newPackageId: String
    ) {
        RALROREL_MOBILE(
                "com.ralrorel.acronistrueimage",
                "com.ralrorel.cyberb2c"
        ),
        RALROREL_MOBILE_DEBUG(
                "com.ralrorel.acronistrueimage.debug",
                "com.ralrorel.cyberb2c.debug"
        ),
        RALROREL_CYBER_PROTECT(
                "com.ralrorel.abc",
                "com.ralrorel.cyberb2b"
        ),
        RALROREL_CYBER_PROTECT_DEBUG(
                "com.ralrorel.abc.debug",
                "com.ralrorel.cyberb2b.debug"
        ),
        /**
         * Fallback value returned by findMigrationSource when no pair matches.
         */
        NONE(
                "",
                ""
        )
    }
}
