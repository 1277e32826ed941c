/*
 * Item with an id of type T and a numeric version.
 */
package app.database.cursor

interface Identifiable<out T>
{
    val id: T
    val version: Long
}
