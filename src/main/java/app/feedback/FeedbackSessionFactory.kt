/*
 * Each read of loginApi fetches report links from the feedback API and wraps them, with the API,
 * in a new FeedbackSession behind a new ReportSessionImpl.
 */
package app.feedback

import android.content.Context
import app.api2.ReportApi
import app.backup.model2.AppConfig
import app.destination.cloud.executeForBody

class FeedbackSessionFactory(private val context: Context, private val feedbackApi: ReportApi) :
    FeedbackLoginProvider {

    override val loginApi: ReportSession
        get() {
            val session = FeedbackSession(
                feedbackApi.getReportLinks(
                    mapOf("Origin" to AppConfig.baseUrl, "User-Agent" to "User-Agent")
                ).executeForBody(), feedbackApi
            )
            return ReportSessionImpl(context, session)
        }
}
