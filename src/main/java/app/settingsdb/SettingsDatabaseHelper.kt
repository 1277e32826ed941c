/*
 * Opens a SQLite file named databaseName inside dbFilePath at schema version 1; onCreate and
 * onUpgrade are empty, so no table is ever created or changed and reads depend on the file already
 * holding them.
 */
package app.settingsdb

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SettingsDatabaseHelper(
    context: Context,
    dbFilePath: String,
    databaseName: String
) :
    SQLiteOpenHelper(
        CustomPathContext(context, dbFilePath),
        databaseName,
        null,
        1
    ) {

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
