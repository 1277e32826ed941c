package analysis

import java.util.EnumMap

/**
 * Maps a type to the type that must be analyzed first; its ids filter the dependent type.
 */
object AssociatedTypes {

    val associatedTypes: EnumMap<ResourceType, ResourceType> = EnumMap(ResourceType::class.java)

    init {
        associatedTypes[ResourceType.CONTACT] = ResourceType.CONTACT_GROUP
        associatedTypes[ResourceType.MESSAGE] = ResourceType.MESSAGE_THREAD
        associatedTypes[ResourceType.CALENDAR_EVENT] = ResourceType.CALENDAR
    }
}
