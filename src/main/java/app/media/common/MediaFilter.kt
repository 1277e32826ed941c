package app.media.common

import app.backup.model3.MediaKind

/**
 * Shows only the media of one kind; a null filter shows all. Serializable, as it travels in
 * fragment arguments to the media viewer.
 */
enum class MediaFilter(val kind: MediaKind) {
    PHOTO(MediaKind.PHOTOS),
    VIDEO(MediaKind.VIDEOS)
}
