/*
 * Immutable pair of a sort id and an optional image URI.
 */
package feedback

import android.net.Uri

class FeedbackItem(id: Int, uri: Uri?) {
    val id: Int

    val uri: Uri?

    init {
        this.id = id
        this.uri = uri
    }
}
