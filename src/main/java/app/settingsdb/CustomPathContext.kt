/*
 * Wraps a Context so that database files are looked up in the directory dbFilePath instead of the
 * app's default database directory; SettingsDatabaseHelper hands it to SQLiteOpenHelper. Both
 * openOrCreateDatabase overloads resolve the file through getDatabasePath and open it directly,
 * passing on neither the mode, the factory nor the error handler.
 */
package app.settingsdb

import android.content.Context
import android.content.ContextWrapper
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import java.io.File

class CustomPathContext(base: Context, private val dbFilePath: String) : ContextWrapper(base) {

    override fun getDatabasePath(name: String): File = File(dbFilePath, name)

    override fun openOrCreateDatabase(
        name: String,
        mode: Int,
        factory: SQLiteDatabase.CursorFactory?,
        errorHandler: DatabaseErrorHandler?
    ): SQLiteDatabase = openOrCreateDatabase(name, mode, factory)

    override fun openOrCreateDatabase(
        name: String,
        mode: Int,
        factory: SQLiteDatabase.CursorFactory?
    ): SQLiteDatabase {
        val db = getDatabasePath(name)
        return SQLiteDatabase.openOrCreateDatabase(db, null)
    }
}
