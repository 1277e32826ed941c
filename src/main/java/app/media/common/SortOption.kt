package app.media.common

import java.io.Serializable

/**
 * What a media list is sorted by, and in which direction. Compared by value (the presenter skips a
 * reload for an equal option) and passed in fragment arguments to the media viewer.
 */
data class SortOption(val field: SortField, val direction: SortDirection) : Serializable
