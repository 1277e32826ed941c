/*
 * Contract for a feedback session that takes credentials and supplies report factories.
 */
package app.feedback

interface ReportSession {

    fun login(
        username: String,
        password: String
    )

    fun getReportFactory(): ReportFactory
}
