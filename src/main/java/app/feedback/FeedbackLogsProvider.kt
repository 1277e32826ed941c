package app.feedback

import java.io.File

interface FeedbackLogsProvider {
    /**
     * Building the list may block and throws InterruptedException when the calling thread is
     * interrupted.
     */
    @get:Throws(InterruptedException::class)
    val logFiles: List<File>
    val appVersion: String
    val accountNames: List<String>
}
