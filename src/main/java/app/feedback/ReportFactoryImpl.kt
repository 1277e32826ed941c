/*
 * Creates a report by sending the entity to the session's reports link, then wraps the returned
 * entity, context and session in a ReportUploadImpl.
 */
package app.feedback

import android.content.Context
import app.destination.cloud.executeForBody
import com.ralrorel.mobile.domain.wrm.entity.ReportEntity

class ReportFactoryImpl(
    private val context: Context,
    private val reportLinksResource: FeedbackSession
) : ReportFactory {

    override fun createReport(reportEntity: ReportEntity): ReportUpload {
        // The upload handle is built from the response body, not from the entity passed in.
        val reportEntityUploaded = reportLinksResource.feedbackApi.updateReport(
                reportLinksResource.remoteResource.reports,
                reportEntity
            ).executeForBody()
        return ReportUploadImpl(context, reportLinksResource, reportEntityUploaded)
    }

}
