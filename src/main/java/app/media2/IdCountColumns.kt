/*
 * Holds the column names "_id" and "_count" as a set.
 */
package app.media2

internal object IdCountColumns {
    val columns: Set<String> = setOf("_id", "_count")

}
