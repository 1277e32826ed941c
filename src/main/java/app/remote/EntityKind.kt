/*
 * Enumerates the kinds of remote resources that BaseResource subclasses report.
 */
package app.remote

enum class EntityKind {
    ARCHIVE,
    BACKUP,
    DEVICE,
    CONTACT_GROUP,
    CONTACT,
    MESSAGE,
    MESSAGE_THREAD,
    CALENDAR,
    EVENT,
    MEDIA,
}
