package app.backup2

import java.net.URI

/**
 * The folders link is filled from the root entity's "children" link.
 */
internal data class MediaRootLinks(val assets: URI, val folders: URI)
