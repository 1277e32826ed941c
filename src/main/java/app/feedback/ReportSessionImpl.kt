/*
 * Forwards login to the wrapped FeedbackSession and returns a new ReportFactoryImpl over that same
 * session on each getReportFactory call.
 */
package app.feedback

import android.content.Context

class ReportSessionImpl(
    private val context: Context,
    private val reportLinksResource: FeedbackSession
) : ReportSession {

    override fun login(username: String, password: String) {
        reportLinksResource.login(username, password)
    }

    override fun getReportFactory(): ReportFactory =
        ReportFactoryImpl(context, reportLinksResource)
}
