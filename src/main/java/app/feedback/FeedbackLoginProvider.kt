package app.feedback

interface FeedbackLoginProvider {
    /**
     * Supplies the session that FeedbackSender logs into before it creates the report.
     */
    val loginApi: ReportSession
}
