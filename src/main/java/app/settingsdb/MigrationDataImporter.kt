/*
 * Copies legacy data into the new destination's stores. importPasswords writes one password per
 * archive key into the ZalvaLixStore. importSettings maps fields of the settings JSON onto
 * DestinationSettingsState flags and the BackupInfoRepository. MigrationInteractor calls
 * importPasswords, then importSettings.
 */
package app.settingsdb

import android.content.ContentValues
import app.archive2.DestinationSettingsState
import app.archive.ZalvaLixStore
import app.archive.BackupInfoRepository

class MigrationDataImporter(
    private val zalvaLixStorage: ZalvaLixStore,
    private val settingsInteractor: DestinationSettingsState,
    private val backupInfoStorage: BackupInfoRepository,
) {
    fun importPasswords(archivesPasswords: ContentValues) {
        // Each key is treated as an archive uuid whose value is a JSON string holding a Password
        // field.
        archivesPasswords.keySet().forEach { uuid ->
            val passwordData = archivesPasswords.getAsString(uuid).parseJsonObject()
            val password = passwordData.getJsonString("Password")
            // Restrictions is read but its value is discarded.
            passwordData["Restrictions"] // ignored
            zalvaLixStorage.putZalvaLixSync(uuid, password)
        }
    }

    fun importSettings(settingsProperties: ContentValues) {
        val jsonSettings = settingsProperties.getAsString("Settings").parseJsonObject()
        val continuesBackup = jsonSettings.getJsonString("ContinuousBackup")
        // A missing Protection becomes 0, which leaves desiredResources untouched.
        val protection = jsonSettings["Protection"]?.asInt ?: 0
        val requiredNetwork = jsonSettings.getJsonString("RequiredNetworkReachability")
        // "WhenPluggedIn" only sets isNotificationsEnabled and leaves isRoaming as it was; every
        // other value, including null, sets isRoaming to true.
        when (continuesBackup) {
            "Disabled" -> settingsInteractor.isRoaming = false
            "WhenPluggedIn" -> settingsInteractor.isNotificationsEnabled = true
            else -> settingsInteractor.isRoaming = true
        }
        // Only "Cellular" turns wifi-only off; "WiFi", null and any other value set it on.
        if (requiredNetwork == "WiFi") {
            settingsInteractor.isWifiOnly = true
        } else if (requiredNetwork == "Cellular") {
            settingsInteractor.isWifiOnly = false
        } else {
            settingsInteractor.isWifiOnly = true
        }
        // For example, Protection 3 passes a block that sets desiredResources to 3.
        if (protection > 0) {
            backupInfoStorage.observe { it.desiredResources = protection }
        }
    }
}
