/*
 * Groups resource types into kinds and maps kind sets to and from an int mask in which bit id
 * flags each kind. toInt sums 1 shl id per kind; fromInt expands the mask into a BitSet and keeps
 * the kinds whose bit is set, dropping other bits.
 */
package app.model

import analysis.ResourceType
import java.util.BitSet

/**
 * Resource kinds, each grouping related resource types.
 *
 * @param resourceTypes related resource types
 * @param id bit index of the kind in a flags value
 */
enum class ResourceKind(val resourceTypes: Set<ResourceType>,
                        val id: Int) {
    Contacts(setOf(ResourceType.CONTACT, ResourceType.CONTACT_GROUP), 0),
    Photos(setOf(ResourceType.PHOTO), 1),
    Videos(setOf(ResourceType.VIDEO), 2),
    Calendars(setOf(ResourceType.CALENDAR, ResourceType.CALENDAR_EVENT), 3),
    Reminders(emptySet(), 4),
    Messages(setOf(ResourceType.MESSAGE, ResourceType.MESSAGE_THREAD), 5),
    ;

    companion object {

        private fun toBitSet(value: Int): BitSet {
            val set = BitSet()
            var bit = 0
            var flags = value
            while (flags != 0) {
                if (flags % 2 != 0) {
                    set[bit] = true
                }
                ++bit
                // ushr shifts in zeros, so negative values end after 32 steps.
                flags = flags.ushr(1)
            }
            return set
        }

        @JvmStatic
        fun fromInt(i: Int): Set<ResourceKind> {
            val mask = toBitSet(i)
            return ResourceKind.values().filter { rt -> mask[rt.id] }.toSet()
        }

        @JvmStatic
        fun toInt(resourceKindSet: Set<ResourceKind>): Int {
            var mask = 0
            for (it in resourceKindSet) {
                // Summing equals OR since a Set holds each kind once: {Photos, Calendars} gives 2
                // + 8 = 10.
                mask += 1.shl(it.id)
            }
            return mask
        }

    }
    fun containsInto(resourceFlags: Int): Boolean {
        return fromInt(resourceFlags).contains(this)
    }
}
