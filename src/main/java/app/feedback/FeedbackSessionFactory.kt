package app.feedback

import android.content.Context
import app.api2.ReportApi
import app.backup.model2.AppConfig
import app.destination.cloud.executeForBody

class FeedbackSessionFactory(private val context: Context, private val feedbackApi: ReportApi) :
    FeedbackLoginProvider {

    /**
     * Each call fetches the report links from the server before building a session, so every login
     * API costs a network request.
     */
    override fun getLoginApi(): ReportSession {
        val session = FeedbackSession(
            executeForBody(
                feedbackApi.getReportLinks(
                    mapOf("Origin" to AppConfig.getBaseUrl(), "User-Agent" to "User-Agent")
                )
            ), feedbackApi
        )
        return ReportSessionImpl(context, session)
    }
}
