/*
 * The two media kinds, each tied to its matching ResourceKind.
 */
package app.backup.model3

import app.model.ResourceKind

enum class MediaKind(val resourceKind: ResourceKind) {
    PHOTOS(ResourceKind.Photos),
    VIDEOS(ResourceKind.Videos)
}
