package app.media.common

import app.backup.model3.MediaKind

object MediaFilterFactory {

    /** The filter that shows only [kind]; null (no filter) for a null kind. */
    @JvmStatic
    fun fromKind(kind: MediaKind?): MediaFilter? =
        MediaFilter.values().firstOrNull { it.kind == kind }
}
