package app.sync

import java.io.IOException
import java.io.StringReader
import java.io.StringWriter
import java.net.URI
import com.google.gson.stream.JsonReader as a_2
import com.google.gson.stream.JsonToken as b_2
import com.google.gson.stream.JsonWriter as c_2

/**
 * Returns true if underlying json contains `"data"` array that is empty.
 */
internal fun isEmptyDataArray(jsonData: String): Boolean {
    // The reader is closed by use even when reading throws.
    return a_2(StringReader(jsonData)).use {
        it.beginObject()
        // Every member before "data" is passed over, so the key may sit anywhere in the object.
        while (it.nextName() != "data") {
            it.skipValue()
        }
        it.beginArray()
        it.peek() == b_2.END_ARRAY
    }
}

/**
 * Returns itemLink resolved against itemParentLink, relative to the given slice.
 */
internal fun relativeItemLink(sliceUrl: URI, itemParentLink: URI, itemLink: String) =
    sliceUrl.relativize(itemParentLink.resolve(itemLink)).toString()

/**
 * Objects are written in list order, each passed as it is.
 */
@Throws(IOException::class)
internal fun toJsonArray(jsonObjects: List<String>): String {
    val out = StringWriter()
    val writer = c_2(out)
    writer.beginArray()
    jsonObjects.forEach {
        writer.jsonValue(it)
    }
    writer.endArray()
    return out.toString()
}

/**
 * Returns url of the item resolved from serverItemId against the given slice url.
 */
internal fun resolveItemUrl(sliceUrl: URI, serverItemId: String) = sliceUrl.resolve(serverItemId)
