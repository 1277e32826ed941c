/*
 * Uploads one feedback attachment to the report's attachment link, streaming the Uri's content as
 * an octet-stream body through the feedback API.
 */
package app.feedback

import android.content.Context
import android.net.Uri
import app.destination.cloud.executeChecked
import logging.Logger2
import com.ralrorel.mobile.domain.wrm.entity.ReportEntity
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder

class AttachmentUploader(private val context: Context, private val reportLinksResource: FeedbackSession, private val reportEntity: ReportEntity) : AttachmentAdder {
    override fun addAttachment(name: String, file: Uri) {
        val attachmentLinkTemplate = reportEntity.get("attachments")
        // The attachments link from the report is resolved against the reports URL, and
        // java.net.URI drops the base's last segment unless it ends in '/'.
        val url = URI.create(reportLinksResource.remoteResource.reports).resolve(attachmentLinkTemplate)
        try {
            // URLEncoder uses form encoding, so a name like "my log.png" becomes "my+log.png" in
            // the path.
            val attachmentUrl = url.resolve(URLEncoder.encode(name, "UTF-8"))
            // The stream is opened lazily when the body is written. Any failure is logged and
            // swallowed, so the caller's loop goes on.
            upload(attachmentUrl) { context.contentResolver.openInputStream(file)!! }
        } catch (t: Throwable) {
            Logger2.exception(t)
        }
    }

    private fun upload(attachmentUrl: URI, stream: () -> InputStream) {
        reportLinksResource.feedbackApi.uploadAttachment(attachmentUrl.toString(), StreamRequestBody(stream))
                .executeChecked()
    }

    private class StreamRequestBody(private val stream: () -> InputStream) : RequestBody() {
        override fun contentType(): MediaType? {
            return "application/octet-stream".toMediaTypeOrNull()
        }

        override fun writeTo(sink: BufferedSink) {
            stream().use {
                sink.writeAll(it.source())
            }
        }
    }
}
