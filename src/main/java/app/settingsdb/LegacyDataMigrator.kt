/*
 * Reads data left by an older app and can then delete it. Passwords come from AccountManager,
 * settings and state from the Properties tables of Settings.sqlite and State.sqlite, and archive
 * records from each account's user data under the key named by the ArchiveRecordsKey setting, so
 * readSettingsProperties must run before readArchiveRecords. removeOldAccountsData removes the
 * accounts, log files and those database files, so every read has to happen before it.
 */
package app.settingsdb

import android.accounts.AccountManager
import android.content.ContentValues
import android.content.Context
import logging.Logger
import java.io.File

object LegacyDataMigrator {

    private fun readPropertiesInto(helper: SettingsDatabaseHelper, values: ContentValues) {
        // Each row becomes a Name to Value entry, and a repeated name overwrites the earlier
        // value; use closes both the cursor and the database.
        helper.readableDatabase.use { db ->
            db.rawQuery("select Name, Value from Properties", null).use { cursor ->
                val nameColIndex = cursor.getColumnIndex("Name")
                val valueColIndex = cursor.getColumnIndex("Value")
                while (cursor.moveToNext()) {
                    val name = cursor.getString(nameColIndex)
                    val value = cursor.getString(valueColIndex)
                    values.put(name, value)
                }
            }
        }
    }

    private fun deleteMatchingFiles(file: File, prefix: String, suffix: String) {
        // A missing directory is skipped; an empty suffix matches every name with the prefix, so
        // Settings.sqlite-journal is deleted along with Settings.sqlite.
        if (file.exists()) {
            file.list { currentFile, name -> matchesPrefixAndSuffix(prefix, suffix, currentFile, name) }.forEach {
                File(file, it).delete()
            }
        }
    }

    private fun matchesPrefixAndSuffix(prefix: String, suffix: String, file: File, name: String) =
        name.startsWith(prefix) && name.endsWith(suffix)

    /**
     * Get stored passwords of old app from AccountManager
     */
    fun getAccountPasswords(context: Context, accountType: String): ContentValues {
        val manager = AccountManager.get(context)
        val accounts = manager.getAccountsByType(accountType)
        val values = ContentValues()
        for (account in accounts) {
            val password = manager.getPassword(account)
            // Skips accounts with no password or with one stored as the text null followed by a
            // newline.
            if (password == null || password == "null\n")
                continue
            // Trims, then strips one quote from each end: a stored value of "abc" plus a newline
            // becomes abc, stored as bytes under the account name.
            values.put(
                account.name, password.trim().removePrefix("\"").removeSuffix("\"").toByteArray()
            )
        }
        return values
    }

    /**
     * Get stored settings from Settings.sqlite in app's files directory
     */
    fun readSettingsProperties(context: Context): ContentValues {
        val dataDirectory = context.filesDir.absolutePath
        val dbHelper = SettingsDatabaseHelper(context, dataDirectory, "Settings.sqlite")
        val values = ContentValues()
        readPropertiesInto(dbHelper, values)
        return values
    }

    fun readStateProperties(context: Context): ContentValues {
        // State is read from the no-backup files directory, unlike Settings.sqlite in filesDir.
        val dataDirectory = context.noBackupFilesDir.absolutePath
        val dbHelper = SettingsDatabaseHelper(context, dataDirectory, "State.sqlite")
        val values = ContentValues()
        readPropertiesInto(dbHelper, values)
        return values
    }

    fun readArchiveRecords(
        context: Context,
        accountType: String,
        accountsNames: List<String>,
        settingsProperties: ContentValues
    ): ContentValues {
        val out = ContentValues()

        // Without ArchiveRecordsKey in the settings, an empty result is returned.
        val archiveRecordsKey = settingsProperties.getAsString("ArchiveRecordsKey")
            ?: return out
        val key = archiveRecordsKey.trim().removePrefix("\"").removeSuffix("\"")

        val manager = AccountManager.get(context)
        val filteredAccounts = manager.getAccountsByType(accountType)
            .filterTo(mutableListOf()) { accountsNames.contains(it.name) }

        for (account in filteredAccounts) {
            val jsonString = manager.getUserData(account, key)
            // Accounts whose user data is missing or is not a JSON object are skipped; malformed
            // JSON makes the parser throw.
            val json = jsonString.parseJsonElement()?.takeIf { it.isJsonObject }?.asJsonObject
                ?: continue

            for (jsonKey in json.keySet()) {
                // toString keeps the JSON text, so a string value x is stored with its quotes, and
                // a key seen in a later account overwrites the earlier one.
                val value = json.get(jsonKey).toString()
                out.put(jsonKey, value)
            }
        }

        return out
    }

    fun hasSettingsDatabase(context: Context): Boolean {
        val dbFile = File(context.filesDir, "Settings.sqlite")
        return dbFile.exists()
    }

    fun removeOldAccountsData(context: Context, accountType: String): Boolean {
        Logger.log("remove old accounts data for accountType: $accountType")
        val manager = AccountManager.get(context)
        val accounts = manager.getAccountsByType(accountType)
        for (account in accounts) {
            manager.removeAccountExplicitly(account)
        }

        Logger.log("remove logs data")
        val logDir = context.getDir("Logs", Context.MODE_APPEND)
        deleteMatchingFiles(logDir, "TrueImage_", ".log")

        Logger.log("remove db data")
        deleteMatchingFiles(context.filesDir, "Settings.sqlite", "")
        deleteMatchingFiles(context.noBackupFilesDir, "State.sqlite", "")
        deleteMatchingFiles(context.noBackupFilesDir, "Index.sqlite", "")

        Logger.log("removing complete")
        // Returns true whether or not each removal succeeded.
        return true
    }
}
