/*
 * Lets a report take a named attachment whose content a Uri points at.
 */
package app.feedback

import android.net.Uri

interface AttachmentAdder {
    fun addAttachment(name: String, uri: Uri)
}
