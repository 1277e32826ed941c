/*
 * Holds fixed, read-only sets of ContactsContract column names, grouped by how they are used. The
 * sets carry no state and are built once, when the object is first accessed.
 */
package app.contacts2

import android.provider.ContactsContract.Groups
import android.provider.ContactsContract.RawContacts

object ContactColumns {
    /**
     * Built from Groups column constants, not RawContacts ones, despite the name.
     */
    val rawContactColumns = setOf(
            Groups._ID,
            Groups.SUMMARY_COUNT,
            Groups.SUMMARY_WITH_PHONES,
            Groups.GROUP_VISIBLE,
            Groups.DELETED,
            Groups.VERSION,
            Groups.SOURCE_ID
        )

    val accountColumns = setOf(RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.DATA_SET)

    val groupColumns = setOf(
            Groups._ID,
            Groups.VERSION,
            Groups.ACCOUNT_NAME,
            Groups.ACCOUNT_TYPE,
            Groups.DATA_SET,
            Groups.TITLE,
            Groups.NOTES
        )

    val syncColumns = setOf(RawContacts.SOURCE_ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.DATA_SET)
    /**
     * Adds the base _ID column to syncColumns, giving five names.
     */
    private val syncIdColumns = syncColumns + android.provider.BaseColumns._ID
}
