/*
 * Converts backup-related enums, resource type sets and string maps to and from plain ints,
 * strings and JSON text. Each enum has a ToId/FromId pair whose numbers must stay matched so that
 * a round trip returns the input, and every FromId function throws AssertionError for any number
 * it does not list. Sets of resource types pack into an eight-bit field in which each type's bit
 * position is its id minus one. JSON parse failures are logged instead of thrown.
 */
package backup

import analysis.ChangeType
import analysis.ResourceType
import app.archive.ErrorType
import app.di.DestinationType
import app.operation2.OperationState
import app.operation2.TimeInterval
import items.ContentKind
import logging.Logger
import metadata.Params
import org.json.JSONObject

class BackupConverters {

    /**
     * Tests bits 0 to 7 in turn and adds the type for each set bit. Higher bits are ignored, so
     * the else branch cannot be reached. Example: 5 (binary 101) gives CONTACT and PHOTO.
     */
    fun resourceTypesFromBits(bitField: Int): Set<ResourceType> {
        val s = mutableSetOf<ResourceType>()

        for (bitNum in 0.until(8)) {
            if (bitField and (1.shl(bitNum)) == 0) continue

            s += when (bitNum) {
                0    -> ResourceType.CONTACT
                1    -> ResourceType.CONTACT_GROUP
                2    -> ResourceType.PHOTO
                3    -> ResourceType.VIDEO
                4    -> ResourceType.MESSAGE
                5    -> ResourceType.MESSAGE_THREAD
                6    -> ResourceType.CALENDAR
                7    -> ResourceType.CALENDAR_EVENT
                else -> throw AssertionError("Unused bit position: $bitNum")
            }
        }

        return s
    }

    /**
     * ORs in one bit per type, so an empty set gives 0. Example: {CONTACT, PHOTO} gives 1 or 4 =
     * 5. The when has no else, so a new ResourceType constant will not compile until it gets a bit
     * here, and resourceTypesFromBits needs the matching case.
     */
    fun resourceTypesToBits(resourceTypes: Set<ResourceType>): Int {
        var bitField = 0

        for (desiredResource in resourceTypes) {
            bitField = bitField or when (desiredResource) {
                ResourceType.CONTACT          -> 1.shl(0)
                ResourceType.CONTACT_GROUP    -> 1.shl(1)
                ResourceType.PHOTO            -> 1.shl(2)
                ResourceType.VIDEO            -> 1.shl(3)
                ResourceType.MESSAGE          -> 1.shl(4)
                ResourceType.MESSAGE_THREAD   -> 1.shl(5)
                ResourceType.CALENDAR         -> 1.shl(6)
                ResourceType.CALENDAR_EVENT   -> 1.shl(7)
            }
        }

        return bitField
    }

    fun errorToString(backupInfoError: ErrorType) = backupInfoError.toString()

    /**
     * valueOf throws IllegalArgumentException when the name matches no ErrorType constant.
     */
    fun resourceStateFromName(name: String): ErrorType = ErrorType.valueOf(name)

    /**
     * Parses the text as a JSON object and copies each value as a string. Input that fails to
     * parse is logged and yields an empty map. A failure partway through keeps the keys already
     * copied.
     */
    fun jsonToMap(string: String?): Params {
        val map = Params(mutableMapOf())
        try {
            val jsonObj = JSONObject(string)
            for (key in jsonObj.keys()) {
                // A JSON null reads back as the text form of JSONObject.NULL, so it is compared
                // against that and stored as a Kotlin null.
                map.values[key] = jsonObj.getString(key).let {
                    if (JSONObject.NULL.toString() == it) null
                    else it
                }
            }
        } catch (e: Exception) {
            Logger.logFailedAction(e, "convert $string to Map")
        }

        return map
    }

    /** to JSON */
    fun mapToJson(map: Params?): String {
        // A null map and a map whose values are null both give an empty JSON object.
        if (map?.values == null) return "{}"
        return JSONObject(map.values as Map<String, String?>).toString()
    }

    /**
     * Type, Id Conversions
     */

    fun destinationTypeToId(destinationType: DestinationType): Int = when (destinationType) {
        DestinationType.CLOUD -> 1
        DestinationType.LOCAL -> 2
    }

    fun destinationTypeFromId(type: Int): DestinationType = when (type) {
        1    -> DestinationType.CLOUD
        2    -> DestinationType.LOCAL
        else -> throw  AssertionError("Unknown type: $type")
    }


    /**
     * STOP is the only negative id, and pauseTypeFromId reverses the mapping.
     */
    fun pauseTypeToId(pauseType: TimeInterval): Int = when (pauseType) {
        TimeInterval.STOP  -> -1
        TimeInterval.NONE -> 0
        TimeInterval.SHORT  -> 1
        TimeInterval.LONG   -> 2
    }

    fun pauseTypeFromId(id: Int): TimeInterval = when (id) {
        -1   -> TimeInterval.STOP
        0    -> TimeInterval.NONE
        1    -> TimeInterval.SHORT
        2    -> TimeInterval.LONG
        else -> throw AssertionError("Unknown id: $id")
    }


    fun failureTypeToId(failureType: OperationState): Int = when (failureType) {
        OperationState.NONE                       -> 0
        OperationState.UNFINISHED_MANUAL_OPERATION -> 1
        OperationState.AFTER_AUTOMATIC_OPERATION   -> 2
        OperationState.AFTER_MANUAL_OPERATION      -> 3
    }

    fun failureTypeFromId(id: Int): OperationState = when (id) {
        1    -> OperationState.UNFINISHED_MANUAL_OPERATION
        2    -> OperationState.AFTER_AUTOMATIC_OPERATION
        3    -> OperationState.AFTER_MANUAL_OPERATION
        0    -> OperationState.NONE
        else -> throw AssertionError("Unknown id: $id")
    }

    /**
     * Each id here is one more than the type's bit position in resourceTypesToBits, for example
     * PHOTO is id 3 and bit 2.
     */
    fun resourceTypeToId(resourceType: ResourceType): Int = when (resourceType) {
        ResourceType.CONTACT          -> 1
        ResourceType.CONTACT_GROUP    -> 2
        ResourceType.PHOTO            -> 3
        ResourceType.VIDEO            -> 4
        ResourceType.MESSAGE          -> 5
        ResourceType.MESSAGE_THREAD   -> 6
        ResourceType.CALENDAR         -> 7
        ResourceType.CALENDAR_EVENT   -> 8
    }


    fun resourceTypeFromId(id: Int): ResourceType = when (id) {
        1    -> ResourceType.CONTACT
        2    -> ResourceType.CONTACT_GROUP
        3    -> ResourceType.PHOTO
        4    -> ResourceType.VIDEO
        5    -> ResourceType.MESSAGE
        6    -> ResourceType.MESSAGE_THREAD
        7    -> ResourceType.CALENDAR
        8    -> ResourceType.CALENDAR_EVENT
        else -> throw AssertionError("Unknown id: $id")
    }


    fun resourceStateToId(resourceState: ChangeType): Int = when (resourceState) {
        ChangeType.ADDED_OR_CHANGED         -> 1
        ChangeType.DELETED -> 2
    }

    fun resourceStateFromId(id: Int): ChangeType = when (id) {
        1    -> ChangeType.ADDED_OR_CHANGED
        2    -> ChangeType.DELETED
        else -> throw AssertionError("Unknown id: $id")
    }


    /**
     * A null kind maps to 0, and uriDataTypeFromId maps 0 back to null, so only 1 to 3 stand for
     * real kinds.
     */
    fun uriDataTypeToId(uriDataType: ContentKind?): Int = when (uriDataType) {
        ContentKind.CONTACT_PHOTO  -> 1
        ContentKind.MEDIA_PHOTO    -> 2
        ContentKind.MEDIA_VIDEO    -> 3
        null                       -> 0
    }

    fun uriDataTypeFromId(id: Int): ContentKind? = when (id) {
        0    -> null
        1    -> ContentKind.CONTACT_PHOTO
        2    -> ContentKind.MEDIA_PHOTO
        3    -> ContentKind.MEDIA_VIDEO
        else -> throw AssertionError("Unknown id: $id")
    }
}
