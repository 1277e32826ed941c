/*
 * Stand-in support: starts the stand-in servers for the cloud and the feedback service on this
 * machine and points the app's hosts at them (AppConfig.baseUrlOverride for the cloud,
 * AppConfig.accountServiceUrl for the account service, AppConfig.feedbackUrl for feedback).
 * Tests start them themselves; the start's application (standin.StandInApp, src/test) calls start() before App
 * builds its clients.
 */
package standin

import app.backup.model2.AppConfig

class StandInServers private constructor(val cloud: CloudStandIn, val feedback: FeedbackStandIn) {

    fun stop() {
        cloud.stop()
        feedback.stop()
    }

    companion object {
        /** The account the start creates, so that a run of the app can sign in. */
        const val DEFAULT_LOGIN = "user@example.com"
        const val DEFAULT_PASSWORD = "password"

        @Volatile
        private var running: StandInServers? = null

        /**
         * Starts both servers once per process, with the default account, and points the app at them (again, when a
         * test pointed it at servers of its own).
         */
        @Synchronized
        fun start(): StandInServers = (running ?: StandInServers(
            CloudStandIn().apply { start(); addAccount(CloudStandIn.Account(DEFAULT_LOGIN, DEFAULT_PASSWORD)) },
            FeedbackStandIn().apply { start() }
        )).also {
            pointAt(it.cloud, it.feedback)
            running = it
        }

        fun pointAt(cloud: CloudStandIn, feedback: FeedbackStandIn? = null) {
            AppConfig.baseUrlOverride = cloud.url
            AppConfig.accountServiceUrl = cloud.url
            feedback?.let { AppConfig.feedbackUrl = it.url }
        }
    }
}
