/*
 * Turns a stored string id into the caller's id class, parsing Long and casting any other class.
 */
package analysis

import kotlin.reflect.KClass

internal fun <T : Any> convertId(id: String, idClass: KClass<T>): T = if (idClass == Long::class) {
    // A non-numeric id throws NumberFormatException here.
    id.toLong() as T
} else {
    idClass.javaObjectType.cast(id)
}
