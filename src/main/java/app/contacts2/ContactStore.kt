/*
 * Reads, checks and inserts raw contacts through the ContentResolver, and looks up display names
 * and contact URIs for phone numbers. Most bulk reads go through queryContacts, which groups
 * RawContactsEntity rows into one ContactResource per raw contact and can add the display photo's
 * byte size. loadAll instead reads plain RawContacts rows and attaches no data rows. Inserts go
 * through saveResourcesInBatches. It receives one raw contact insert per contact, plus a function
 * that builds that contact's data inserts once its new raw contact ID is known. The object keeps
 * no mutable state.
 */
package app.contacts2

import analysis.ResourceType
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Entity
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.DisplayPhoto
import android.provider.ContactsContract.PhoneLookup
import android.provider.ContactsContract.RawContacts
import android.provider.ContactsContract.RawContactsEntity
import android.util.Pair
import app.database.cursor.CloseableIterator
import app.database.cursor.CursorIterator
import app.database.cursor.EntityRowIterator
import app.database.cursor.ResourceLoader
import app.database.cursor.ResourceSavingResult
import app.database.cursor.buildIdInClause
import app.database.cursor.joinWhereClauses
import app.database.cursor.saveResourcesInBatches
import com.ralrorel.mobile.providers.util.ResourceRetrievalException
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.net.URI

object ContactStore : ResourceLoader<Long, ContactResource>() {
    override fun createSaveAction(): analysis.ResourceType = contentType
    /**
     * Casts the id to Number, so an id of any other type throws ClassCastException instead of
     * returning false.
     */
    override fun existsOnDevice(context: Context, id: Any): Boolean = hasRawContact(context, (id as Number).toLong())

    @Throws(ResourceRetrievalException::class)
    override fun loadAll(context: Context): CloseableIterator<ContactResource> {
        // Rows whose DELETED flag is 1 are skipped. A null cursor throws
        // ResourceRetrievalException rather than giving an empty iterator.
        val cursor = context.contentResolver.query(
            RawContacts.CONTENT_URI,
            arrayOf(RawContacts._ID, RawContacts.VERSION, RawContacts.SOURCE_ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.DATA_SET),
            "${RawContacts.DELETED} != 1", null, null
        ) ?: throw ResourceRetrievalException("The cursor returned when loading the contacts was null")

        // Each row becomes a resource with no data rows and a photo size of 0, since only the raw
        // contact columns above were read.
        return CursorIterator(cursor) { ContactResource(it, emptyList(), 0L) }
    }

    override fun loadByIds(context: Context, ids: Set<Long>?): CloseableIterator<ContactResource> {
        // The pair's first part is the ID selection, which is joined with the deleted filter; its
        // second part holds the selection arguments, spread into the query.
        val idClause = buildIdInClause(RawContacts._ID, ids)
        val whereClause = joinWhereClauses("${RawContacts.DELETED} != 1", idClause.first)

        // Unlike loadAll, this reads every data row and opens the photo file of each contact that
        // has one, to measure its size.
        return context.contentResolver.queryContacts(
            includePhotoSize = true, whereClause,
            *idClause.second
        )
    }

    /**
     * Falls back to the phone number when permission is missing, the cursor is null, no row
     * matches, or the name is empty. Only the first matching row is read.
     */
    fun lookupDisplayName(hasPermission: Boolean, resolver: ContentResolver, phoneNumber: String): String {
        // Only lookup the display name if the contacts permission was granted
        return if(hasPermission)
        {
            // The number is URI-encoded so characters such as '#' stay inside one path segment.
            val cursor = resolver.query(
                Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
                arrayOf(PhoneLookup.DISPLAY_NAME),
                null, null, null
            )

            cursor?.use {
                    if (it.moveToNext())
                    {
                        val displayName = it.getString(it.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME))
                        if (displayName.isNotEmpty())
                            // This return leaves the whole method from inside use, which still
                            // closes the cursor first.
                            return displayName
                    }
                }

            phoneNumber
        }
        else
        {
            phoneNumber
        }
    }

    /**
     * Returns the first match's display name, or the number when that name is empty, together with
     * a java.net.URI for the contact. Without permission, with an empty number, or with no match,
     * the pair is the number and null.
     */
    fun lookupContactUri(hasPermission: Boolean, resolver: ContentResolver, phoneNumber: String): Pair<String, URI?> {

        if(hasPermission && phoneNumber.isNotEmpty())
        {
            val cursor = resolver.query(
                Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
                arrayOf(PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_THUMBNAIL_URI),
                null, null, null
            )

            cursor?.use {
                if (it.moveToNext())
                {
                    val displayName = it.getString(it.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME))
                    val id = it.getLong(it.getColumnIndexOrThrow(PhoneLookup._ID))
                    val uri = URI.create(ContentUris.withAppendedId(Contacts.CONTENT_URI, id).toString())

                    return Pair (
                        if (displayName.isNotEmpty())
                            displayName
                        else
                            phoneNumber,
                        uri
                    )
                }
            }
        }
        return Pair(phoneNumber, null)
    }

    fun hasRawContact(context: Context, id: Long): Boolean {
        // Any row with this ID and DELETED 0 means the raw contact exists. A null cursor counts as
        // absent.
        val cursor = context.contentResolver.query(
            RawContacts.CONTENT_URI, idProjection,
            "${RawContacts._ID} = '$id' AND ${RawContacts.DELETED} = 0", null, null
        )

        cursor?.use {
            return it.count != 0
        }
        return false
    }

    /**
     * Photo sizing is optional here. With loadPhoto false, every resource gets a photo size of 0.
     */
    fun loadActive(resolver: ContentResolver, loadPhoto: Boolean): CloseableIterator<ContactResource> = resolver.queryContacts(
            whereClause = "${RawContacts.DELETED} != 1", includePhotoSize = loadPhoto
        )

    /**
     * Appends the display_photo path to the contact URI and opens it read-write. The caller owns
     * the returned stream and must close it. A null descriptor yields null.
     */
    @Throws(IOException::class)
    fun openOutputStream(resolver: ContentResolver, contactUri: Uri): OutputStream? {
        val fileDescriptor = resolver.openPhotoDescriptor(contactUri, "rw")
        return fileDescriptor?.createOutputStream()
    }

    @Throws(FileNotFoundException::class)
    private fun ContentResolver.openPhotoDescriptor(contactUri: Uri, mode: String): AssetFileDescriptor? =
        openAssetFileDescriptor(Uri.withAppendedPath(contactUri, "display_photo"), mode)

    fun insertContacts(resolver: ContentResolver, contacts: Collection<ContactResource>): ResourceSavingResult<ContactResource> = buildInsertOperations(resolver, contacts)

    /**
     * Reads every column of RawContactsEntity, which has one row per data item.
     * RawContacts.newEntityIterator groups those rows into one Entity per raw contact. A null
     * cursor throws ResourceRetrievalException.
     */
    private fun ContentResolver.queryContacts(includePhotoSize: Boolean, whereClause: String? = null, vararg args: String): CloseableIterator<ContactResource> {
        val cursor = query(RawContactsEntity.CONTENT_URI, null, whereClause, args, null)
            ?: throw ResourceRetrievalException("The cursor returned when loading the contacts was null")

        return object : EntityRowIterator<ContactResource>(RawContacts.newEntityIterator(cursor)) {
            // The cursor has one row per data item, so count runs a second query with the same
            // selection and counts distinct raw contact IDs. For example, two raw contacts with
            // three and two data rows give five rows but a count of 2. The query runs only on
            // first access, and the count is 0 if it returns null.
            override val count: Int by lazy {
                this@queryContacts.query(RawContactsEntity.CONTENT_URI, arrayOf(RawContactsEntity._ID), whereClause, args, null)?.use { c ->
                    val rawContactIds = HashSet<Long>()
                    while (c.moveToNext()) rawContactIds.add(c.getLong(0))
                    rawContactIds.size
                } ?: 0
            }

            override fun convert(entity: Entity): ContactResource {
                // Each element is one data row's ContentValues, such as a name, phone or photo
                // row.
                val values = entity.subValues.map { it.values }

                // Perform a potentially expensive retrieval of the photo's file size,
                // if requested by the caller
                val photoSize = if (includePhotoSize) {
                    // Find the data which holds the photo's file ID
                    values.find { it.getAsString(Data.MIMETYPE) == Photo.CONTENT_ITEM_TYPE }?.getAsLong(
                        Photo.PHOTO_FILE_ID)?.let { fileId ->
                        // Get the URI of the contact's photo's associated photo file
                        val contactIUri = ContentUris.withAppendedId(DisplayPhoto.CONTENT_URI, fileId)
                        // Only the first photo row is used. A missing photo row, file ID or file,
                        // or a length reported as unknown, ends as a size of 0 instead of an
                        // exception.
                        try {
                            // use closes the descriptor, which is opened only to read its length.
                            this@queryContacts.openAssetFileDescriptor(contactIUri, "r").use {
                                it?.length?.takeIf { length -> length != AssetFileDescriptor.UNKNOWN_LENGTH }
                            }
                        } catch (fe: FileNotFoundException) {
                            null
                        }
                    } ?: 0L
                } else {
                    0L
                }

                // entityValues are the raw contact's own columns; values are its data rows.
                return ContactResource(entity.entityValues, values, photoSize)
            }
        }
    }

    /**
     * The first function builds the raw contact insert from hashValues; the second builds the data
     * inserts for that contact once saveResourcesInBatches supplies its new raw contact ID.
     */
    fun buildInsertOperations(resolver: ContentResolver, contacts: Collection<ContactResource>): ResourceSavingResult<ContactResource> = saveResourcesInBatches(
            resolver,
            ContactsContract.AUTHORITY,
            RawContacts.CONTENT_URI,
            contacts,
            { contact ->
                ContentProviderOperation
                    .newInsert(RawContacts.CONTENT_URI)
                    .withValues(contact.hashValues)
                    .build()
            },
            { contact, rawContactId ->
                contact.comparableData.filter { values -> values.containsKey("mimetype") }.map { values ->
                    ContentProviderOperation
                        .newInsert(Data.CONTENT_URI)
                        .withValues(values)
                        .withValue(Data.RAW_CONTACT_ID, rawContactId)
                        .build()
                }
            }
        )

    override val batchSize: Int = 999
    private val idProjection = arrayOf(RawContacts._ID)
    /**
     * Returned by createSaveAction. It is set when the object is initialised, so it is ready
     * before any call.
     */
    private val contentType = ResourceType.CONTACT
}
