/*
 * Rebuilds a legacy account as a new destination. migrate reads the legacy passwords, settings,
 * state and archive records, then works out the login name and password. Entry point Options
 * select a local or cloud destination, and migrate discovers that destination while blocking the
 * calling thread. It then imports archive passwords and settings, saves the credentials and
 * fetches the archive. Missing credentials give an ErrorResult, and so does any failure during
 * login or fetch, while malformed entry point or discovery data throw. shouldRemoveOldData turns
 * that result and a RemoveOldDataType into a decision and releases the lock.
 */
package app.settingsdb

import android.content.Context
import app.auth.PasswordAuthSession
import com.ralrorel.mobile.domain.interactor.migration.v1.BadDataException
import com.ralrorel.mobile.domain.interactor.migration.v1.NoCredentialsException
import com.google.gson.JsonIOException
import com.google.gson.JsonNull
import com.google.gson.JsonSyntaxException
import app.backup.model2.ErrorResult
import app.backup.model2.MaybeBase
import app.backup.model2.PresentMaybe
import app.di.DestinationType
import app.discovery.DiscoveryResult
import app.archive2.DestinationDiscovery
import app.archive2.DestinationSettingsState
import logging.Logger
import app.backup.dashboard.BackupProgress
import app.model.QrCode

/**
 * Moves legacy account data into a newly discovered destination. migrate locks destination changes
 * under "migration" and leaves them locked; only shouldRemoveOldData unlocks them, so call that after
 * migrate.
 */
class MigrationInteractor(
    private var newDestinationInteractor: DestinationDiscovery,
    private val settingsInteractor: DestinationSettingsState) {

    fun migrate(context: Context, accountType: String): MaybeBase<Boolean> {
        Logger.info("start migration for accountType: $accountType")
        // The lock is set before any step that can fail, so early ErrorResult returns and thrown
        // exceptions also leave it set.
        newDestinationInteractor.destinationManager.setLocked("migration", true)

        val migrator = LegacyDataMigrator
        val allPasswords = migrator.getAccountPasswords(context, accountType)
        val settings = migrator.readSettingsProperties(context)
        val state = migrator.readStateProperties(context)
        // Archive records are looked up using the login names that key the password table.
        val archivesRecords = migrator.readArchiveRecords(context, accountType, allPasswords.keySet().toList(), settings)

        Logger.info("Migration. Parse account")
        val login = settings.getAsString("Login")
        // A JSON object with Type "Password" yields its Username, and any other Type is an error.
        // Any other parsed form, such as the JSON string "\"user1\"", is trimmed and unquoted to
        // user1.
        val login2 = try {
            val jsonTree = login.parseJsonElement()
            if (jsonTree != null && jsonTree.isJsonObject) {
                Logger.info("Migration. Parse data as object")
                val loginObj = jsonTree.asJsonObject
                val type = loginObj.getJsonString("Type")
                if (type == "Password") {
                    loginObj.getJsonString("Username") ?: return ErrorResult(NoCredentialsException("username"))
                } else {
                    return ErrorResult(NoCredentialsException("Unsupported type of login data."))
                }
            } else {
                Logger.info("Migration. Parse data as plain")
                login.trim().removePrefix("\"").removeSuffix("\"")
            }
        } catch (e: Exception) {
            Logger.error(e,"Migration. Parse account")
            // Only Gson parse errors fall back to plain text; every other exception propagates.
            when (e) {
                is JsonIOException, is JsonSyntaxException -> {
                    Logger.info("Migration. Parse data as plain")
                    login.trim().removePrefix("\"").removeSuffix("\"")
                }
                else ->
                    throw e
            }
        }
        // The password is stored under the login name itself, so a name with no entry yields
        // NoCredentialsException.
        val password = allPasswords.getAsByteArray(login2) ?: return ErrorResult(NoCredentialsException())

        val currentEntryPoint = settings.getAsString("CurrentEntryPoint")
        val entryPointObj = currentEntryPoint.parseJsonObject()
        val entryPoint = entryPointObj.getJsonString("Address") ?: throw BadDataException("Address")
        // Options must be present, because asInt on a missing element throws; a value equal to
        // localEntryPointOptions() means LOCAL, and anything else means CLOUD.
        val options = entryPointObj["Options"].asInt
        val onPremise = entryPointObj["DiscoveryConfig"]
        val type = if (options == localEntryPointOptions()) DestinationType.LOCAL else DestinationType.CLOUD
        // A present, non-null DiscoveryConfig yields a QrCode whose password is the account
        // password bytes read as a String.
        val qrCode = if (onPremise != null && onPremise !is JsonNull) {
            val obj = onPremise.asJsonObject
            val serviceName = obj.getJsonString("service_name") ?: throw BadDataException("service_name")
            val ipList = obj.getAsJsonArray("ip_list").map { it.asString }
            QrCode(
                bonjourService = serviceName,
                destination = QrCode.DeviceInfo("", "", ""),
                ip = ipList,
                ipv6 = emptyList(),
                password = String(password),
                url = entryPoint,
                username = login2,
                version = "",
                fingerprint = "")
        } else {
            null
        }
        // DiscoveryResult is optional here but becomes mandatory below for a LOCAL destination.
        val discoveryResultStr = state.getAsString("DiscoveryResult")
        val discoveryResult = if (discoveryResultStr != null) {
            val discoveryResultObj = discoveryResultStr.parseJsonObject()
            val discoveryResult = DiscoveryResult(
                host = discoveryResultObj.getJsonString("Host") ?: throw BadDataException("Host"),
                port = discoveryResultObj["Port"].asInt
            )
            discoveryResult
        } else {
            null
        }
        val destination = when (type) {
            // Cloud discovery returns a pair, and the destination is its second element;
            // blockingGet waits for it on this thread.
            DestinationType.CLOUD -> newDestinationInteractor.discoverCloud(null, true, entryPoint).blockingGet().second
            DestinationType.LOCAL -> {
                // A local destination needs both the saved host and port and the QrCode built from
                // DiscoveryConfig.
                if (discoveryResult == null) {
                    throw IllegalArgumentException("The discoveryResult is null for local destination.")
                }
                if (qrCode == null) {
                    throw IllegalArgumentException("The qrCode is null for local destination.")
                }
                newDestinationInteractor.discoverLocal(null, qrCode, discoveryResult).blockingGet()
            }
        }
        // Every onStart is followed by onStop on success or by onError in the catch below.
        destination.encryptionKey.onStart()
        // The archive id is set to the destination path, and firstBackupStarted is marked true.
        destination.destinationInfo.observe {
            it.archiveId = destination.path
            it.firstBackupStarted = true
        }
        // The importer writes into the newly discovered destination's statistics and
        // destinationInfo.
        val importer = MigrationDataImporter(zalvaLixStorage = destination.statistics, settingsInteractor = settingsInteractor, backupInfoStorage = destination.destinationInfo)
        importer.importPasswords(archivesRecords)
        importer.importSettings(settings)
        Logger.info("Migration. Try login")
        val result = try {
            val credentials = destination.credentials
            if (credentials is PasswordAuthSession) {
                // If saveSecret fails, savePassword is still called before rethrowing, and the
                // outer catch turns the exception into an ErrorResult.
                try {
                    credentials.saveSecret(login2, String(password).toCharArray() )
                } catch (e: Exception) {
                    Logger.error(e, "authorization failed")
                    credentials.savePassword(login2, String(password).toCharArray())
                    throw e
                }
            }

            // The MIGRATION progress is reported before the destination's own archive is fetched.
            destination.encryptionKey.newProgress(BackupProgress.OperationType.MIGRATION).apply {
                destination.encryptionKey.onProgress(this)
            }
            // On success the try yields null, so the elvis operator produces PresentMaybe of the
            // destination's enabled flag.
            destination.certificates.fetchArchive(destination.path, true)
            null
        } catch (e: Exception) {
            // Every exception from login, progress reporting or fetch is reported through
            // onError(e, true) and returned as an ErrorResult rather than thrown.
            Logger.error(e, "Migration. Login error")
            destination.encryptionKey.onError(e, true)
            ErrorResult<Boolean>(e)
        }?: PresentMaybe(destination.isEnabled)

        val success = result is PresentMaybe<Boolean>
        if (success) {
            // onStop and changeAndNotify run only on success, whether or not the
            // destination is enabled.
            destination.encryptionKey.onStop()
            destination.encryptionKey.changeAndNotify()
        }
        // clears the stored password once the migrated destination is enabled
        if (success && (result as PresentMaybe).value) {
            (destination.credentials as? PasswordAuthSession)?.clearPassword()
        }
        return result
    }

    /**
     * Returns the Boolean from LegacyDataMigrator.removeOldAccountsData.
     */
    private fun isOldDataPresent(context: Context, accountType: String): Boolean {
        return LegacyDataMigrator.removeOldAccountsData(context, accountType)
    }

    /**
     * KEEP_OLD_DATA never calls the migrator. IF_SUCCESS needs PresentMaybe(true), IF_OK accepts
     * any PresentMaybe, and ANY_CASE always calls it. For example, PresentMaybe(false) gives false
     * under IF_SUCCESS but calls the migrator under IF_OK.
     */
    fun shouldRemoveOldData(context: Context, accountType: String, removeOldDataType: RemoveOldDataType, result: MaybeBase<Boolean>): Boolean {
        Logger.info("check ability to remove old data for accountType: $accountType, removeOldDataType=$removeOldDataType, result=$result")
        val value: Boolean = when (removeOldDataType) {
            RemoveOldDataType.KEEP_OLD_DATA -> false
            RemoveOldDataType.REMOVE_OLD_DATA_IF_SUCCESS -> if (result is PresentMaybe<*> && result.value == true) {
                isOldDataPresent(context, accountType)
            } else {
                false
            }
            RemoveOldDataType.REMOVE_OLD_DATA_IF_OK -> if (result is PresentMaybe<*>) {
                isOldDataPresent(context, accountType)
            } else {
                false
            }
            RemoveOldDataType.REMOVE_OLD_DATA_ANY_CASE -> isOldDataPresent(context, accountType)
        }

        // The unlock runs after every branch, but an exception from removeOldAccountsData skips it
        // and leaves the lock set.
        newDestinationInteractor.destinationManager.setLocked("migration", false)
        return value
    }
}
