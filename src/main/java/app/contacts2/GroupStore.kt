/*
 * Mirrors ContactStore for contact groups. All reads go through queryGroups, which wraps a Groups
 * cursor in an iterator of GroupResource, while inserts go straight to the resolver. loadAll reads
 * a fixed set of sync columns, loadByIds every column, and loadTitles only TITLE. Deleted rows are
 * filtered out by a DELETED selection wherever a selection is given.
 */
package app.contacts2

import analysis.ResourceType
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentResolver
import android.content.Context
import android.content.Entity
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.Groups
import app.database.cursor.CloseableIterator
import app.database.cursor.EntityRowIterator
import app.database.cursor.ResourceLoader
import app.database.cursor.buildIdInClause
import app.database.cursor.joinWhereClauses
import com.ralrorel.mobile.providers.util.ResourceRetrievalException

/**
 * Loads, checks and inserts contact groups. Group rows carry no sub-rows, so each Entity maps
 * straight to one GroupResource.
 */
object GroupStore : ResourceLoader<Long, GroupResource>() {
    override fun createSaveAction(): analysis.ResourceType = contentType
    /**
     * A non-Number id throws ClassCastException.
     */
    override fun existsOnDevice(context: Context, id: Any): Boolean = hasGroup(context, (id as Number).toLong())
    override fun loadAll(context: Context): CloseableIterator<GroupResource> = context.contentResolver.queryGroups(
            arrayOf(Groups._ID, Groups.SOURCE_ID, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.DATA_SET, Groups.VERSION, Groups.DELETED
            ), "${Groups.DELETED} != 1"
        )

    override fun loadByIds(context: Context, ids: Set<Long>?): CloseableIterator<GroupResource> {
        val idClause = buildIdInClause(Groups._ID, ids)
        // The pair's first part, the ID selection, is joined with the deleted filter, and its
        // second part is spread as the selection arguments.
        val whereClause = joinWhereClauses("${Groups.DELETED} != 1", idClause.first)

        return context.contentResolver.queryGroups(
            null,
            whereClause, *idClause.second
        )
    }

    /**
     * Any row with this ID and DELETED 0 means the group exists. A null cursor counts as absent.
     */
    fun hasGroup(context: Context, id: Long): Boolean {
        val cursor = context.contentResolver.query(
            Groups.CONTENT_URI, idProjection,
            "${Groups._ID} = '$id' AND ${Groups.DELETED} = 0", null, null
        )

        cursor?.use {
            return it.count != 0
        }

        return false
    }

    /**
     * No selection is passed, so rows are not filtered on DELETED, and each resource carries only
     * its title.
     */
    fun loadTitles(resolver: ContentResolver): CloseableIterator<GroupResource> = resolver.queryGroups(
            arrayOf(Groups.TITLE),
            selection = null
        )

    /**
     * Returns the new groups' URIs in input order. Batches are applied one after another as the
     * sequence is consumed, so 600 groups go as 250, 250 and 100 operations. If a later batch
     * throws, earlier batches stay applied. A result with no URI fails the !! check with
     * NullPointerException.
     */
    fun insertGroups(resolver: ContentResolver, groups: Iterable<GroupResource>): List<Uri> {
        val operations = groups.map { group ->
            ContentProviderOperation
                .newInsert(Groups.CONTENT_URI)
                .withValues(group.contentValues)
                .build()
        }

        // An empty input returns at once, without calling the resolver.
        if (operations.isEmpty()) {
            return emptyList()
        }

        // Apply the inserts in batches of 250 operations
        return operations.asSequence()
            .chunked(250)
            .map { batch -> resolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(batch)).toList() }
            .flatten()
            .map(ContentProviderResult::uri)
            .map { it!! }
            .toList()
    }

    private fun ContentResolver.queryGroups(
        projection: Array<out String>?,
        selection: String?,
        vararg selectionArgs: String
    ): CloseableIterator<GroupResource> {
        val cursor = query(Groups.CONTENT_URI, projection, selection, selectionArgs, null)
            ?: throw ResourceRetrievalException("The cursor returned when loading the groups was null")

        return object : EntityRowIterator<GroupResource>(Groups.newEntityIterator(cursor)) {
            // Counts the cursor's rows directly, since each row is one group.
            override val count: Int by lazy { cursor.count }

            override fun convert(entity: Entity): GroupResource = GroupResource(entity.entityValues)
        }
    }

    override val batchSize: Int = 999
    private val idProjection = arrayOf(Groups._ID)
    private val contentType = ResourceType.CONTACT_GROUP
}
