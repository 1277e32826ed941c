// Shared base of the device content-provider stand-ins in this folder (Contacts, Calendar, Telephony SMS,
// MediaStore): Robolectric has none of the phone's own providers, so each stand-in keeps its rows in an SQLite
// file under the app's files dir (files/device-providers/) and answers queries as SQLite does.
package stubs.device

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File

abstract class SqliteStandInProvider(private val databaseName: String) : ContentProvider() {

    protected lateinit var db: SQLiteDatabase
        private set

    /** The `CREATE ... IF NOT EXISTS` statements of the provider's tables and views. */
    protected abstract val schema: List<String>

    /** The folder the stand-ins keep their databases and files in. */
    protected val folder: File get() = File(requireContext().filesDir, "device-providers").apply { mkdirs() }

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.openOrCreateDatabase(File(folder, databaseName), null)
        inTransaction { schema.forEach(db::execSQL) }
        // Robolectric drops its providers after each test without shutting them down: the database of the instance
        // this one replaces is closed here.
        synchronized(openDatabases) { openDatabases.put(javaClass, db)?.takeIf { it !== db }?.close() }
        return true
    }

    override fun shutdown() {
        synchronized(openDatabases) { openDatabases.remove(javaClass, db) }
        db.close()
        super.shutdown()
    }

    /**
     * Selects from [source] (a table or view) the rows the URI names ([uriWhere] with [uriArgs]) that also match the
     * caller's selection, in the caller's order or else [defaultSort].
     */
    protected fun select(
        uri: Uri, source: String, projection: Array<out String>?,
        uriWhere: String?, uriArgs: List<String>,
        selection: String?, selectionArgs: Array<out String>?,
        sortOrder: String?, defaultSort: String? = null,
    ): Cursor {
        val where = whereOf(uriWhere, selection)
        val args = (uriArgs + selectionArgs.orEmpty()).toTypedArray()
        val cursor = db.query(source, projection, where, args.takeIf { it.isNotEmpty() }, null, null,
            sortOrder?.takeIf { it.isNotBlank() } ?: defaultSort)
        cursor.setNotificationUri(requireContext().contentResolver, uri)
        return cursor
    }

    /** The ids of the rows of [table] that [uriWhere] and the caller's [selection] pick. */
    protected fun idsOf(table: String, uriWhere: String?, uriArgs: List<String>, selection: String?,
                        selectionArgs: Array<out String>?, idColumn: String = "_id"): List<Long> =
        db.query(table, arrayOf(idColumn), whereOf(uriWhere, selection),
            (uriArgs + selectionArgs.orEmpty()).toTypedArray().takeIf { it.isNotEmpty() }, null, null, null).use {
            val ids = ArrayList<Long>(it.count)
            while (it.moveToNext()) ids += it.getLong(0)
            ids
        }

    protected fun whereOf(uriWhere: String?, selection: String?): String? =
        listOfNotNull(uriWhere, selection?.takeIf { it.isNotBlank() }?.let { "($it)" })
            .joinToString(" AND ").ifEmpty { null }

    protected fun inList(column: String, ids: Collection<Long>): String = "$column IN (${ids.joinToString(",")})"

    protected fun <T> inTransaction(block: () -> T): T {
        db.beginTransaction()
        try {
            val result = block()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    /** Whether a batch is applied in one transaction, as the phone's providers of this kind do. */
    protected open val atomicBatches: Boolean = true

    /** With [atomicBatches], one failing operation undoes the whole batch; else those before it stay applied. */
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> =
        if (atomicBatches) inTransaction { super.applyBatch(operations) } else super.applyBatch(operations)

    protected fun notifyChange(vararg uris: Uri) {
        uris.distinct().forEach { requireContext().contentResolver.notifyChange(it, null) }
    }

    protected fun isSyncAdapter(uri: Uri): Boolean = uri.getBooleanQueryParameter("caller_is_syncadapter", false)

    protected fun queryLongs(sql: String, vararg args: String): List<Long> = db.rawQuery(sql, args).use {
        val values = ArrayList<Long>(it.count)
        while (it.moveToNext()) if (!it.isNull(0)) values += it.getLong(0)
        values
    }

    protected fun queryString(sql: String, vararg args: String): String? = db.rawQuery(sql, args).use {
        if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null
    }

    protected fun ContentValues?.copy(): ContentValues = if (this == null) ContentValues() else ContentValues(this)

    private companion object {
        /** The database of the latest instance of each stand-in. */
        val openDatabases = mutableMapOf<Class<*>, SQLiteDatabase>()
    }
}
