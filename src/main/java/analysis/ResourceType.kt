/*
 * Lists the resource types together with the class their ids convert to: Long for the record
 * types, String for photos and videos. Each type maps lazily to the ResourceKind that lists it.
 */
package analysis

import app.model.ResourceKind
import kotlin.reflect.KClass

enum class ResourceType(val idClass: KClass<*>) {
    CONTACT_GROUP(Long::class),
    CONTACT(Long::class),
    MESSAGE_THREAD(Long::class),
    MESSAGE(Long::class),
    CALENDAR(Long::class),
    CALENDAR_EVENT(Long::class),
    PHOTO(String::class),
    VIDEO(String::class);

    val resourceKind: ResourceKind by lazy {
        // Throws NullPointerException on first access if no ResourceKind lists this type.
        ResourceKind.values().firstOrNull { kind -> kind.resourceTypes.contains(this) }!!
    }
}
