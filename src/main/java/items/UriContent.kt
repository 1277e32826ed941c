/*
 * Content referenced by a Uri, with a size supplied by the caller and an optional flag for chunked
 * upload.
 */
package items

import android.net.Uri

class UriContent(val type: ContentKind, val uri: Uri, size: Long, val uploadAsChunks: Boolean = false) : SizedContent(size)
