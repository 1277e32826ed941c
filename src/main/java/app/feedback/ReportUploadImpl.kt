/*
 * Commits a created report and hands out uploaders bound to it.
 */
package app.feedback

import android.content.Context
import app.destination.cloud.executeForBody
import com.ralrorel.mobile.domain.wrm.entity.ReportEntity
import java.net.URI

class ReportUploadImpl(private val context: Context, private val reportLinksResource: FeedbackSession, private val reportEntity: ReportEntity) : ReportUpload {
    override fun commit(): ReportEntity {
        // Commit goes to the same resolved attachments link the uploader uses, with a JSON body
        // setting committed to true.
        val commitUrl = URI.create(reportLinksResource.remoteResource.reports).resolve(reportEntity.get("attachments"))
        return reportLinksResource.feedbackApi.commitReport(commitUrl.toString(), "{\"committed\" : true}").executeForBody()
    }

    override val attachmentAdder: AttachmentAdder
        get() = AttachmentUploader(context, reportLinksResource, reportEntity)

}
