/*
 * Turns a space-separated string of recipient phone numbers into a display name, a recipient count
 * and an optional photo URI. A single number is looked up through ContactStore for both name and
 * photo. Several numbers are each looked up for a name only, and the names are joined with spaces,
 * with no photo. With no numbers, the raw input string is used as the name.
 */
package app.backup.model2

import android.content.ContentResolver
import android.util.Pair
import app.contacts2.ContactStore
import java.io.Serializable
import java.net.URI

object RecipientsResolver {

    fun resolveRecipients(
        hasPermissions: Boolean,
        contentResolver: ContentResolver,
        recipientsNumbers: String
    ): RecipientsStruct {
        val numbers = recipientsNumbers.split(" ")
        // split keeps empty pieces, and only the trailing empty ones are dropped here. "123 456 "
        // gives ["123","456"] and a count of 2, "" gives an empty list and a count of 0, and "1
        // 2" keeps a middle empty piece and counts 3.
        val recipientsList = numbers.dropLastWhile { it.isEmpty() }
        val recipientsArray = recipientsList.toTypedArray()
        val recipientCount = recipientsArray.size

        val displayName: String?
        val photoUri: URI?

        if (recipientCount > 1) {
            displayName = joinDisplayNames(hasPermissions, contentResolver, recipientsArray)
            photoUri = null
        } else if (recipientCount > 0) {
            val result = resolveDisplayNameAndPhoto(hasPermissions, contentResolver, recipientsArray[0])
            displayName = result.first
            photoUri = result.second
        } else {
            // Если получателей нет, отображаем номера телефонов
            displayName = null
            photoUri = null
        }

        // This fallback applies only when no name was set, which is the zero-recipient case.
        return RecipientsStruct(displayName ?: recipientsNumbers, recipientCount, photoUri)
    }

    private fun resolveDisplayName(
        hasPermissions: Boolean,
        contentResolver: ContentResolver,
        phoneNumber: String
    ): String =
        ContactStore.lookupDisplayName(hasPermissions, contentResolver, phoneNumber)

    private fun resolveDisplayNameAndPhoto(
        hasPermissions: Boolean,
        contentResolver: ContentResolver,
        phoneNumber: String
    ): Pair<String, URI?> =
        ContactStore.lookupContactUri(hasPermissions, contentResolver, phoneNumber)

    private fun joinDisplayNames(
        hasPermissions: Boolean,
        contentResolver: ContentResolver,
        recipients: Array<String>
    ): String {
        var result = ""
        for (recipient in recipients) {
            val displayName = resolveDisplayName(hasPermissions, contentResolver, recipient)
            // The separator is added only once result is non-empty, so "a" and "b" join as "a b".
            result += (if (result.isEmpty()) "" else " ") + displayName
        }
        return result
    }

    data class RecipientsStruct(
        val recipientsDisplayName: String,
        val recipientsCount: Int,
        val photoThumbnailUri: URI?
    ) : Serializable
}
