/*
 * Kinds of binary content that a UriContent can carry.
 */
package items

enum class ContentKind {
    CONTACT_PHOTO, MEDIA_PHOTO, MEDIA_VIDEO;
}
