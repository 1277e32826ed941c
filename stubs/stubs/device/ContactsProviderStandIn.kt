// Stand-in for the phone's Contacts provider (authority com.android.contacts), which Robolectric lacks. Raw contacts,
// their data rows, groups and display photos are kept in SQLite (files/device-providers/contacts.db) and photo files
// in files/device-providers/contact-photos/. Each raw contact makes one aggregate contact. As on a phone, a raw
// contact's VERSION goes up once per transaction that changes it or its data, deleting without
// caller_is_syncadapter only flags rows as deleted, and a phone lookup matches numbers by their last seven digits.
//
// URIs: raw_contacts[/#], raw_contacts/#/display_photo (read, write), raw_contact_entities, data[/#], groups[/#],
// contacts[/#], contacts/#/photo, contacts/#/display_photo, phone_lookup/<number>, display_photo/#.
package stubs.device

import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.DatabaseUtils
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.telephony.PhoneNumberUtils
import java.io.File
import java.io.FileNotFoundException

class ContactsProviderStandIn : SqliteStandInProvider("contacts.db") {

    private companion object {
        const val RAW_CONTACTS = 1
        const val RAW_CONTACTS_ID = 2
        const val RAW_CONTACTS_ID_DISPLAY_PHOTO = 3
        const val RAW_CONTACT_ENTITIES = 4
        const val DATA = 5
        const val DATA_ID = 6
        const val GROUPS = 7
        const val GROUPS_ID = 8
        const val CONTACTS = 9
        const val CONTACTS_ID = 10
        const val CONTACTS_ID_PHOTO = 11
        const val CONTACTS_ID_DISPLAY_PHOTO = 12
        const val PHONE_LOOKUP = 13
        const val DISPLAY_PHOTO_ID = 14

        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            val a = ContactsContract.AUTHORITY
            addURI(a, "raw_contacts", RAW_CONTACTS)
            addURI(a, "raw_contacts/#", RAW_CONTACTS_ID)
            addURI(a, "raw_contacts/#/display_photo", RAW_CONTACTS_ID_DISPLAY_PHOTO)
            addURI(a, "raw_contact_entities", RAW_CONTACT_ENTITIES)
            addURI(a, "data", DATA)
            addURI(a, "data/#", DATA_ID)
            addURI(a, "groups", GROUPS)
            addURI(a, "groups/#", GROUPS_ID)
            addURI(a, "contacts", CONTACTS)
            addURI(a, "contacts/#", CONTACTS_ID)
            addURI(a, "contacts/#/photo", CONTACTS_ID_PHOTO)
            addURI(a, "contacts/#/display_photo", CONTACTS_ID_DISPLAY_PHOTO)
            addURI(a, "phone_lookup/*", PHONE_LOOKUP)
            addURI(a, "display_photo/#", DISPLAY_PHOTO_ID)
        }

        val dataColumns = listOf("mimetype", "res_package", "is_read_only", "is_primary", "is_super_primary",
            "data_version") + (1..15).map { "data$it" } + (1..4).map { "data_sync$it" }
        val rawContactColumns = listOf("contact_id", "account_name", "account_type", "data_set", "sourceid",
            "version", "dirty", "deleted", "starred", "display_name") + (1..4).map { "sync$it" }

        const val GROUP_SOURCE_ID = "CASE WHEN d.mimetype = '${GroupMembership.CONTENT_ITEM_TYPE}' " +
            "THEN (SELECT g.sourceid FROM groups g WHERE g._id = d.data1) END AS group_sourceid"
        const val PHOTO_ROW = "SELECT p.%s FROM data p WHERE p.raw_contact_id = rc._id AND " +
            "p.mimetype = '${Photo.CONTENT_ITEM_TYPE}' ORDER BY p.is_super_primary DESC, p._id LIMIT 1"
        const val CONTACTS_URI = "content://${ContactsContract.AUTHORITY}/contacts/"
        const val DISPLAY_PHOTO_URI = "content://${ContactsContract.AUTHORITY}/display_photo/"
    }

    override val schema = listOf(
        "CREATE TABLE IF NOT EXISTS raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, " +
            "account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, " +
            "version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0, " +
            "deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0, " +
            "pinned INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0, " +
            "aggregation_mode INTEGER NOT NULL DEFAULT 0, display_name TEXT, " +
            "display_name_source INTEGER NOT NULL DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
        "CREATE TABLE IF NOT EXISTS contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER)",
        "CREATE TABLE IF NOT EXISTS data (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, res_package TEXT, " +
            "is_read_only INTEGER NOT NULL DEFAULT 0, is_primary INTEGER NOT NULL DEFAULT 0, " +
            "is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0, " +
            (1..14).joinToString("") { "data$it TEXT, " } + "data15 BLOB, " +
            (1..4).joinToString(", ") { "data_sync$it TEXT" } + ")",
        "CREATE TABLE IF NOT EXISTS groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, " +
            "account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, " +
            "dirty INTEGER NOT NULL DEFAULT 0, title TEXT, title_res INTEGER, res_package TEXT, notes TEXT, " +
            "system_id TEXT, deleted INTEGER NOT NULL DEFAULT 0, group_visible INTEGER NOT NULL DEFAULT 0, " +
            "should_sync INTEGER NOT NULL DEFAULT 1, auto_add INTEGER NOT NULL DEFAULT 0, " +
            "favorites INTEGER NOT NULL DEFAULT 0, group_is_read_only INTEGER NOT NULL DEFAULT 0, " +
            "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
        "CREATE TABLE IF NOT EXISTS phone_lookup (data_id INTEGER PRIMARY KEY, raw_contact_id INTEGER NOT NULL, " +
            "normalized_number TEXT, min_match TEXT)",
        "CREATE TABLE IF NOT EXISTS photo_files (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER)",
        "CREATE VIEW IF NOT EXISTS view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, " +
            dataColumns.joinToString("") { "d.$it AS $it, " } +
            rawContactColumns.joinToString("") { "rc.$it AS $it, " } + GROUP_SOURCE_ID +
            " FROM data d JOIN raw_contacts rc ON rc._id = d.raw_contact_id",
        "CREATE VIEW IF NOT EXISTS view_raw_entities AS SELECT rc._id AS _id, " +
            rawContactColumns.joinToString("") { "rc.$it AS $it, " } + "d._id AS data_id, " +
            dataColumns.joinToString("") { "d.$it AS $it, " } + GROUP_SOURCE_ID +
            " FROM raw_contacts rc LEFT JOIN data d ON d.raw_contact_id = rc._id",
        "CREATE VIEW IF NOT EXISTS view_contacts_base AS SELECT c._id AS _id, c.name_raw_contact_id AS " +
            "name_raw_contact_id, rc.display_name AS display_name, rc.display_name AS display_name_primary, " +
            "rc.display_name_source AS display_name_source, rc.starred AS starred, 1 AS in_visible_group, " +
            "EXISTS (SELECT 1 FROM data ph WHERE ph.raw_contact_id = rc._id AND ph.mimetype = " +
            "'${Phone.CONTENT_ITEM_TYPE}') AS has_phone_number, (${PHOTO_ROW.format("_id")}) AS photo_id, " +
            "(${PHOTO_ROW.format("data14")}) AS photo_file_id " +
            "FROM contacts c JOIN raw_contacts rc ON rc._id = c.name_raw_contact_id WHERE rc.deleted = 0",
        "CREATE VIEW IF NOT EXISTS view_contacts AS SELECT *, CASE WHEN photo_file_id IS NOT NULL THEN " +
            "'$DISPLAY_PHOTO_URI' || photo_file_id WHEN photo_id IS NOT NULL THEN '$CONTACTS_URI' || _id || " +
            "'/photo' END AS photo_uri, CASE WHEN photo_id IS NOT NULL THEN '$CONTACTS_URI' || _id || '/photo' " +
            "END AS photo_thumb_uri FROM view_contacts_base",
        "CREATE VIEW IF NOT EXISTS view_phone_lookup AS SELECT c._id AS _id, c.display_name AS display_name, " +
            "c.starred AS starred, c.has_phone_number AS has_phone_number, c.photo_id AS photo_id, " +
            "c.photo_file_id AS photo_file_id, c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri, " +
            "c.in_visible_group AS in_visible_group, d._id AS data_id, d.data1 AS number, d.data2 AS type, " +
            "d.data3 AS label, pl.normalized_number AS normalized_number, pl.min_match AS min_match " +
            "FROM phone_lookup pl JOIN data d ON d._id = pl.data_id JOIN raw_contacts rc ON " +
            "rc._id = pl.raw_contact_id JOIN view_contacts c ON c._id = rc.contact_id",
    )

    /** Raw contacts changed in the running transaction, with whether a non-sync-adapter caller changed them. */
    private val changed = ThreadLocal<MutableMap<Long, Boolean>?>()

    private val photoFolder: File get() = File(folder, "contact-photos").apply { mkdirs() }

    // ---------------------------------------------------------------------------------------------------------
    // Queries
    // ---------------------------------------------------------------------------------------------------------

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        fun id() = listOf(ContentUris.parseId(uri).toString())
        fun idAt(index: Int) = listOf(uri.pathSegments[index])
        return when (matcher.match(uri)) {
            RAW_CONTACTS -> select(uri, "raw_contacts", projection, null, emptyList(), selection, selectionArgs, sortOrder)
            RAW_CONTACTS_ID -> select(uri, "raw_contacts", projection, "_id = ?", id(), selection, selectionArgs, sortOrder)
            // The entity iterator reads a raw contact's data rows one after another, so they come grouped.
            RAW_CONTACT_ENTITIES -> select(uri, "view_raw_entities", projection, null, emptyList(), selection,
                selectionArgs, sortOrder, defaultSort = "_id, data_id")
            DATA -> select(uri, "view_data", projection, null, emptyList(), selection, selectionArgs, sortOrder)
            DATA_ID -> select(uri, "view_data", projection, "_id = ?", id(), selection, selectionArgs, sortOrder)
            GROUPS -> select(uri, "groups", projection, null, emptyList(), selection, selectionArgs, sortOrder)
            GROUPS_ID -> select(uri, "groups", projection, "_id = ?", id(), selection, selectionArgs, sortOrder)
            CONTACTS -> select(uri, "view_contacts", projection, null, emptyList(), selection, selectionArgs, sortOrder)
            CONTACTS_ID -> select(uri, "view_contacts", projection, "_id = ?", id(), selection, selectionArgs, sortOrder)
            CONTACTS_ID_PHOTO -> select(uri, "view_data", projection,
                "_id = (SELECT photo_id FROM view_contacts WHERE _id = ?)", idAt(1), selection, selectionArgs, sortOrder)
            PHONE_LOOKUP -> select(uri, "view_phone_lookup", projection, "min_match = ?",
                listOf(minMatch(uri.lastPathSegment.orEmpty())), selection, selectionArgs, sortOrder)
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        RAW_CONTACTS, RAW_CONTACT_ENTITIES -> ContactsContract.RawContacts.CONTENT_TYPE
        RAW_CONTACTS_ID -> ContactsContract.RawContacts.CONTENT_ITEM_TYPE
        DATA, DATA_ID -> queryString("SELECT mimetype FROM data WHERE _id = ?", uri.lastPathSegment.orEmpty())
            ?: ContactsContract.Data.CONTENT_TYPE
        GROUPS -> ContactsContract.Groups.CONTENT_TYPE
        GROUPS_ID -> ContactsContract.Groups.CONTENT_ITEM_TYPE
        CONTACTS -> ContactsContract.Contacts.CONTENT_TYPE
        CONTACTS_ID -> ContactsContract.Contacts.CONTENT_ITEM_TYPE
        CONTACTS_ID_PHOTO -> Photo.CONTENT_ITEM_TYPE
        PHONE_LOOKUP -> ContactsContract.PhoneLookup.CONTENT_TYPE
        RAW_CONTACTS_ID_DISPLAY_PHOTO, CONTACTS_ID_DISPLAY_PHOTO, DISPLAY_PHOTO_ID -> "image/jpeg"
        else -> null
    }

    // ---------------------------------------------------------------------------------------------------------
    // Inserts, updates, deletes
    // ---------------------------------------------------------------------------------------------------------

    override fun insert(uri: Uri, values: ContentValues?): Uri = changing {
        val sync = isSyncAdapter(uri)
        val inserted = when (matcher.match(uri)) {
            RAW_CONTACTS -> {
                val row = values.copy()
                if (!sync) row.put("dirty", 1)
                val id = db.insertOrThrow("raw_contacts", null, row)
                val contactId = db.insertOrThrow("contacts", null, ContentValues().apply { put("name_raw_contact_id", id) })
                db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?", arrayOf(contactId, id))
                refreshDisplayName(id)
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id)
            }
            DATA -> {
                val row = values.copy()
                val rawContactId = row.getAsLong("raw_contact_id")
                    ?: throw IllegalArgumentException("raw_contact_id is required")
                if (queryLongs("SELECT _id FROM raw_contacts WHERE _id = ?", rawContactId.toString()).isEmpty()) {
                    throw IllegalArgumentException("No raw contact $rawContactId")
                }
                if (row.getAsString("mimetype") == StructuredName.CONTENT_ITEM_TYPE && row.getAsString("data1").isNullOrEmpty()) {
                    composedName(row)?.let { row.put("data1", it) }
                }
                val id = db.insertOrThrow("data", null, row)
                refreshPhoneLookup(listOf(id))
                markChanged(rawContactId, sync)
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id)
            }
            GROUPS -> {
                val row = values.copy()
                if (!sync) row.put("dirty", 1)
                ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, db.insertOrThrow("groups", null, row))
            }
            else -> throw IllegalArgumentException("Cannot insert into $uri")
        }
        notifyContacts(uri, inserted)
        inserted
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = changing {
        val sync = isSyncAdapter(uri)
        val row = values.copy()
        val count = when (val match = matcher.match(uri)) {
            RAW_CONTACTS, RAW_CONTACTS_ID -> {
                val ids = idsOf("raw_contacts", idWhere(match == RAW_CONTACTS_ID, uri), emptyList(), selection, selectionArgs)
                if (ids.isNotEmpty() && row.size() > 0) {
                    db.update("raw_contacts", row, inList("_id", ids), null)
                    ids.forEach { markChanged(it, sync) }
                }
                ids.size
            }
            DATA, DATA_ID -> {
                val ids = idsOf("view_data", idWhere(match == DATA_ID, uri), emptyList(), selection, selectionArgs)
                if (ids.isNotEmpty() && row.size() > 0) {
                    db.update("data", row, inList("_id", ids), null)
                    db.execSQL("UPDATE data SET data_version = data_version + 1 WHERE ${inList("_id", ids)}")
                    refreshPhoneLookup(ids)
                    queryLongs("SELECT DISTINCT raw_contact_id FROM data WHERE ${inList("_id", ids)}").forEach { markChanged(it, sync) }
                }
                ids.size
            }
            GROUPS, GROUPS_ID -> {
                val ids = idsOf("groups", idWhere(match == GROUPS_ID, uri), emptyList(), selection, selectionArgs)
                if (ids.isNotEmpty() && row.size() > 0) {
                    db.update("groups", row, inList("_id", ids), null)
                    db.execSQL("UPDATE groups SET version = version + 1${if (sync) "" else ", dirty = 1"} WHERE ${inList("_id", ids)}")
                }
                ids.size
            }
            else -> throw IllegalArgumentException("Cannot update $uri")
        }
        if (count > 0) notifyContacts(uri)
        count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = changing {
        val sync = isSyncAdapter(uri)
        val count = when (val match = matcher.match(uri)) {
            RAW_CONTACTS, RAW_CONTACTS_ID -> {
                val ids = idsOf("raw_contacts", idWhere(match == RAW_CONTACTS_ID, uri), emptyList(), selection, selectionArgs)
                if (ids.isNotEmpty()) {
                    if (sync) {
                        deletePhotos("raw_contact_id IN (${ids.joinToString(",")})")
                        db.delete("phone_lookup", inList("raw_contact_id", ids), null)
                        db.delete("data", inList("raw_contact_id", ids), null)
                        db.delete("contacts", inList("name_raw_contact_id", ids), null)
                        db.delete("raw_contacts", inList("_id", ids), null)
                    } else {
                        db.execSQL("UPDATE raw_contacts SET deleted = 1 WHERE ${inList("_id", ids)}")
                        ids.forEach { markChanged(it, false) }
                    }
                }
                ids.size
            }
            DATA, DATA_ID -> {
                val ids = idsOf("view_data", idWhere(match == DATA_ID, uri), emptyList(), selection, selectionArgs)
                if (ids.isNotEmpty()) {
                    val rawContactIds = queryLongs("SELECT DISTINCT raw_contact_id FROM data WHERE ${inList("_id", ids)}")
                    deletePhotos("_id IN (SELECT data14 FROM data WHERE ${inList("_id", ids)} AND mimetype = '${Photo.CONTENT_ITEM_TYPE}')")
                    db.delete("phone_lookup", inList("data_id", ids), null)
                    db.delete("data", inList("_id", ids), null)
                    rawContactIds.forEach { markChanged(it, sync) }
                }
                ids.size
            }
            GROUPS, GROUPS_ID -> {
                val ids = idsOf("groups", idWhere(match == GROUPS_ID, uri), emptyList(), selection, selectionArgs)
                if (ids.isNotEmpty()) {
                    val members = "mimetype = '${GroupMembership.CONTENT_ITEM_TYPE}' AND data1 IN (${ids.joinToString(",") { "'$it'" }})"
                    queryLongs("SELECT DISTINCT raw_contact_id FROM data WHERE $members").forEach { markChanged(it, sync) }
                    db.delete("data", members, null)
                    if (sync) db.delete("groups", inList("_id", ids), null)
                    else db.execSQL("UPDATE groups SET deleted = 1, dirty = 1, version = version + 1 WHERE ${inList("_id", ids)}")
                }
                ids.size
            }
            else -> throw IllegalArgumentException("Cannot delete $uri")
        }
        if (count > 0) notifyContacts(uri)
        count
    }

    // ---------------------------------------------------------------------------------------------------------
    // Photos
    // ---------------------------------------------------------------------------------------------------------

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
        openAssetFile(uri, mode).parcelFileDescriptor

    /**
     * Reading gives the photo file with its length. Writing raw_contacts/#/display_photo gives a new photo file that
     * the raw contact's photo row points to (DATA14, the PHOTO_FILE_ID) from then on.
     */
    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor {
        val match = matcher.match(uri)
        if (mode != "r") {
            if (match != RAW_CONTACTS_ID_DISPLAY_PHOTO) throw FileNotFoundException("Cannot write $uri")
            val file = changing { newPhotoFile(uri.pathSegments[1].toLong()) }
            notifyContacts(uri)
            val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE or
                ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
            return AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH)
        }
        val fileId = when (match) {
            DISPLAY_PHOTO_ID -> ContentUris.parseId(uri)
            RAW_CONTACTS_ID_DISPLAY_PHOTO -> queryLongs("SELECT data14 FROM data WHERE raw_contact_id = ? AND " +
                "mimetype = '${Photo.CONTENT_ITEM_TYPE}' ORDER BY is_super_primary DESC, _id LIMIT 1", uri.pathSegments[1]).firstOrNull()
            CONTACTS_ID_DISPLAY_PHOTO -> queryLongs("SELECT photo_file_id FROM view_contacts WHERE _id = ?", uri.pathSegments[1]).firstOrNull()
            else -> null
        } ?: throw FileNotFoundException("No photo at $uri")
        val file = File(photoFolder, fileId.toString())
        if (!file.isFile) throw FileNotFoundException("No photo at $uri")
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
    }

    private fun newPhotoFile(rawContactId: Long): File {
        if (queryLongs("SELECT _id FROM raw_contacts WHERE _id = ?", rawContactId.toString()).isEmpty()) {
            throw FileNotFoundException("No raw contact $rawContactId")
        }
        val fileId = db.insertOrThrow("photo_files", null, ContentValues().apply { put("raw_contact_id", rawContactId) })
        val photoRow = queryLongs("SELECT _id FROM data WHERE raw_contact_id = ? AND mimetype = '${Photo.CONTENT_ITEM_TYPE}' " +
            "ORDER BY is_super_primary DESC, _id LIMIT 1", rawContactId.toString()).firstOrNull()
        if (photoRow == null) {
            db.insertOrThrow("data", null, ContentValues().apply {
                put("raw_contact_id", rawContactId)
                put("mimetype", Photo.CONTENT_ITEM_TYPE)
                put("data14", fileId)
            })
        } else {
            deletePhotos("_id IN (SELECT data14 FROM data WHERE _id = $photoRow)")
            db.execSQL("UPDATE data SET data14 = ?, data_version = data_version + 1 WHERE _id = ?", arrayOf(fileId, photoRow))
        }
        markChanged(rawContactId, false)
        return File(photoFolder, fileId.toString())
    }

    /** Removes the photo files (and their photo_files rows) that [where] picks from photo_files. */
    private fun deletePhotos(where: String) {
        queryLongs("SELECT _id FROM photo_files WHERE $where").forEach { File(photoFolder, it.toString()).delete() }
        db.delete("photo_files", where, null)
    }

    // ---------------------------------------------------------------------------------------------------------
    // Bookkeeping
    // ---------------------------------------------------------------------------------------------------------

    /**
     * Runs [block] in a transaction; when the outermost one ends, every raw contact it changed gets its VERSION raised
     * once (and is marked dirty when a non-sync-adapter caller changed it) and its display name worked out again.
     */
    private fun <T> changing(block: () -> T): T {
        if (changed.get() != null) return inTransaction(block)
        val marks = mutableMapOf<Long, Boolean>()
        changed.set(marks)
        try {
            return inTransaction {
                val result = block()
                marks.forEach { (id, dirty) ->
                    db.execSQL("UPDATE raw_contacts SET version = version + 1${if (dirty) ", dirty = 1" else ""} WHERE _id = ?", arrayOf(id))
                    refreshDisplayName(id)
                }
                result
            }
        } finally {
            changed.set(null)
        }
    }

    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> =
        changing { super.applyBatch(operations) }

    private fun markChanged(rawContactId: Long, syncAdapter: Boolean) {
        val marks = changed.get() ?: return
        marks[rawContactId] = (marks[rawContactId] ?: false) || !syncAdapter
    }

    private fun idWhere(byId: Boolean, uri: Uri): String? = if (byId) "_id = ${ContentUris.parseId(uri)}" else null

    private fun notifyContacts(vararg uris: Uri) =
        notifyChange(*uris, ContactsContract.AUTHORITY_URI, ContactsContract.Contacts.CONTENT_URI)

    private fun refreshPhoneLookup(dataIds: List<Long>) {
        if (dataIds.isEmpty()) return
        db.delete("phone_lookup", inList("data_id", dataIds), null)
        db.rawQuery("SELECT _id, raw_contact_id, data1 FROM data WHERE ${inList("_id", dataIds)} AND mimetype = ?",
            arrayOf(Phone.CONTENT_ITEM_TYPE)).use {
            while (it.moveToNext()) {
                val number = it.getString(2) ?: continue
                db.insertOrThrow("phone_lookup", null, ContentValues().apply {
                    put("data_id", it.getLong(0))
                    put("raw_contact_id", it.getLong(1))
                    put("normalized_number", PhoneNumberUtils.normalizeNumber(number))
                    put("min_match", minMatch(number))
                })
            }
        }
    }

    /** The last seven dialable digits, which a phone lookup compares. */
    private fun minMatch(number: String): String =
        PhoneNumberUtils.normalizeNumber(number).filter { it.isDigit() }.takeLast(7)

    /**
     * A contact is shown by its structured name, else its nickname, company, phone number or e-mail address, the kinds
     * ranked as the phone ranks them (DisplayNameSources).
     */
    private fun refreshDisplayName(rawContactId: Long) {
        val sources = listOf(
            StructuredName.CONTENT_ITEM_TYPE to ContactsContract.DisplayNameSources.STRUCTURED_NAME,
            Nickname.CONTENT_ITEM_TYPE to ContactsContract.DisplayNameSources.NICKNAME,
            Organization.CONTENT_ITEM_TYPE to ContactsContract.DisplayNameSources.ORGANIZATION,
            Phone.CONTENT_ITEM_TYPE to ContactsContract.DisplayNameSources.PHONE,
            Email.CONTENT_ITEM_TYPE to ContactsContract.DisplayNameSources.EMAIL,
        )
        var name: String? = null
        var source = ContactsContract.DisplayNameSources.UNDEFINED
        for ((mimeType, kind) in sources) {
            name = db.rawQuery("SELECT * FROM data WHERE raw_contact_id = ? AND mimetype = ? ORDER BY is_super_primary DESC, " +
                "is_primary DESC, _id", arrayOf(rawContactId.toString(), mimeType)).use {
                var found: String? = null
                while (found == null && it.moveToNext()) {
                    val row = ContentValues().apply { DatabaseUtils.cursorRowToContentValues(it, this) }
                    found = (row.getAsString("data1")?.takeIf { v -> v.isNotBlank() }
                        ?: if (mimeType == StructuredName.CONTENT_ITEM_TYPE) composedName(row) else null)
                }
                found
            }
            if (name != null) {
                source = kind
                break
            }
        }
        db.execSQL("UPDATE raw_contacts SET display_name = ?, display_name_source = ? WHERE _id = ?",
            arrayOf(name, source, rawContactId))
    }

    /** Prefix, given, middle and family name and suffix, joined by spaces; null when all are empty. */
    private fun composedName(row: ContentValues): String? =
        listOf(StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME,
            StructuredName.SUFFIX).mapNotNull { row.getAsString(it)?.trim()?.takeIf { p -> p.isNotEmpty() } }
            .joinToString(" ").ifEmpty { null }
}
