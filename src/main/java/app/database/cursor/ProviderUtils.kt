package app.database.cursor

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import com.ralrorel.mobile.providers.util.ResourceRetrievalException
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Collections
import java.util.Formatter
import java.util.Locale

/**
 * Returns the MD5 hash of the file contents as a lowercase hex string.
 */
fun getChecksumString(file: File): String {
    val hashFunction = MessageDigest.getInstance("MD5")

    try {
        file.inputStream().use { input ->
            val buffer = ByteArray(16384)
            var bytesRead: Int
            // read returns -1 at end of stream, which ends the loop.
            while (input.read(buffer).also { bytesRead = it } >= 0) {
                hashFunction.update(buffer, 0, bytesRead)
            }
        }
    } catch (e: IOException) {
        // IO failures are rethrown as ResourceRetrievalException with the file in the message.
        throw ResourceRetrievalException("Couldn't calculate hash for $file", e)
    }

    val bytes = hashFunction.digest()
    // Locale.ENGLISH keeps the hex digits ASCII; %02x pads each byte to two characters, so a
    // negative byte such as -1 becomes "ff" and the 16-byte digest becomes 32 characters.
    val formatter = Formatter(null, Locale.ENGLISH)
    for (b in bytes) {
        formatter.format("%02x", b)
    }
    return formatter.toString()
}

fun buildInClause(columnName: String, argCount: Int): String {
    val placeHolders = Collections.nCopies(argCount, "?")
        .joinToString(separator = ",", prefix = "$columnName IN (", postfix = ")")
    return placeHolders
}

/**
 * A null or empty set yields an empty clause, which joinWhereClauses drops. ("_id", {3, 7}) gives
 * "_id IN (?,?)" with args ["3", "7"].
 */
fun buildIdInClause(idColumnName: String, ids: Set<Any>?): Pair<String, Array<String>> {
    return if (ids.isNullOrEmpty())
        "" to emptyArray()
    else
        buildInClause(idColumnName, ids.size) to ids.map { it.toString() }.toTypedArray()
}

/**
 * Returns the first value among the given [properties] in this [ContentValues] that is greater than 0, or 0.
 */
fun ContentValues.getFirstPositiveLong(vararg properties: String): Long {
    // Keys are tried in the given order; 0 is returned when none qualifies.
    return properties.firstNotNullOfOrNull { getAsLong(it)?.takeIf { it > 0 } } ?: 0
}

/**
 * Returns a hash code for the map.
 *
 * The returned hash code depends on the actual values of the map instead of the references.
 */
fun hash(map: Map<String, Any?>) = hash(map.entries)

/**
 * Returns a hash code for the entries.
 *
 * The returned hash code depends on the actual values of map entries instead of the references.
 */
fun hash(entrySet: Set<Map.Entry<String, Any?>>): Int {
    // Sorting by key makes the result independent of map iteration order. Keys only fix the order;
    // just values feed the hash, as 31 * acc + valueHash.
    return entrySet.sortedBy { it.key }.fold(0) { accumulatedHash, entry ->
        val entryValueHash = when (val value = entry.value) {
            is Float -> value.toDouble().hashCode()
            is Int -> value.toLong().hashCode()
            is Short -> value.toLong().hashCode()
            is Byte -> value.toLong().hashCode()
            // Nested maps are hashed by their contents as well
            is Map<*, *> -> hash(value.mapKeys { it.key.toString() })
            else -> value?.hashCode() ?: 0
        }

        31 * accumulatedHash + entryValueHash
    }
}

fun joinWhereClauses(vararg clauses: String): String {
    return clauses.filter { it.isNotEmpty() }.joinToString(" AND ")
}

/**
 * use closes the iterator even if iteration throws; a null receiver gives an empty list.
 */
fun <T> CloseableIterator<T>?.collectToList(): List<T> = this?.use { it.asSequence().toList() } ?: emptyList()

fun <T> saveResourcesInBatches(
    resolver: ContentResolver,
    authority: String,
    candidate: Uri?,
    resources: Collection<T>,
    resourceInsertOperationGenerator: (resource: T) -> ContentProviderOperation,
    resourceUpdateOperationGenerator: ((saved: T, itemId: Long) -> List<ContentProviderOperation>)?
): ResourceSavingResult<T> {
    val insertionOperations = resources.map(resourceInsertOperationGenerator)

    // We need to be able to identify which item was not inserted during applying insert batches
    val savedMap = mutableMapOf<Uri, T>()
    // Resources of the batches that failed to insert
    val failedItems = mutableListOf<T>()
    val exceptionList = mutableListOf<Exception>()
    // Number of insert batches
    var batchCount = (resources.size - 1) / 250 + 1

    val insertionOperationsByResourceList = resources.zip(insertionOperations)
    // A failing batch marks all its resources failed, but later batches still run.
    insertionOperationsByResourceList.chunked(250).forEach { batch ->
        val resourcesList = batch.map { (resource, _) -> resource }
        val resourceOperationsList = batch.map { (_, operation) -> operation }
        try {
            // Applying each batch of operations. It can throw an exception if needed
            // Note that collected URIs have same order as the list of insert operations
            val insertedItemsUris =
                resolver.applyBatch(authority, ArrayList(resourceOperationsList)).map { it.uri }

            // We assume that we have same order of items in both collections.
            insertedItemsUris.zip(resourcesList).forEach { (uri, resource) ->
                savedMap[uri!!] = resource
            }
        } catch (e: Exception) {
            exceptionList.add(e)
            failedItems.addAll(resourcesList)
        }
    }

    resourceUpdateOperationGenerator?.let {
        val insertedResources = savedMap

        // But we need to link inserted identifiers to the items,
        // so updating operations are generated only for existed resources.
        val updateOperationsList = mutableListOf<ContentProviderOperation>()
        // Only resources that were inserted get update operations; the id is the last segment of
        // the inserted URI.
        for (savedEntry in insertedResources) {
            updateOperationsList += resourceUpdateOperationGenerator(
                savedEntry.value,
                ContentUris.parseId(savedEntry.key)
            )
        }

        // Doing another batched update
        try {
            // The first failing update batch stops the rest; earlier batches stay applied.
            for (updateBatch in updateOperationsList.chunked(250)) {
                resolver.applyBatch(authority, ArrayList(updateBatch))
                // Counted only after the batch succeeds.
                batchCount++
            }
        } catch (e: Exception) {
            exceptionList.add(e)
            if (candidate != null) {
                // Observers are notified even on failure, since inserts may already be applied.
                resolver.notifyChange(candidate, null)
            }

            // After an update failure every resource is reported failed and none saved.
            return ResourceSavingResult(
                savedResources = emptyMap(),
                batchCount = batchCount,
                failedResources = resources.toList(),
                exceptions = exceptionList
            )
        }
    }

    if (candidate != null) {
        resolver.notifyChange(candidate, null)
    }

    return ResourceSavingResult(
        savedResources = savedMap,
        batchCount = batchCount,
        failedResources = failedItems,
        exceptions = exceptionList
    )
}
