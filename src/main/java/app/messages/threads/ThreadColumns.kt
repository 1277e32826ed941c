/*
 * Column-name sets for threads and SMS messages: a mutable thread set and a read-only message set.
 */
package app.messages.threads

import android.provider.Telephony

val threadColumns = mutableSetOf(
    Telephony.Threads._ID,
    "thread_id",
    "creator",
    "person",
    "deleted",
    "sync_state"
).apply {
    // Added after construction through apply, which works because the thread set is mutable.
    add("sub_id")
}

val messageColumns = setOf(
    Telephony.Sms.TYPE,
    Telephony.Sms.ADDRESS,
    Telephony.Sms.DATE,
    Telephony.Sms.DATE_SENT,
    Telephony.Sms.READ,
    Telephony.Sms.SEEN,
    Telephony.Sms.STATUS,
    Telephony.Sms.SUBJECT,
    Telephony.Sms.BODY,
    Telephony.Sms.PROTOCOL,
    Telephony.Sms.REPLY_PATH_PRESENT,
    Telephony.Sms.SERVICE_CENTER,
    Telephony.Sms.LOCKED,
    Telephony.Sms.ERROR_CODE
)
