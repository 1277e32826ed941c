/*
 * Sends named analytics events through a FirebaseAnalytics instance that may be null; when it is
 * null, every call does nothing. The two sign-in events share one event name and differ only in
 * their login_type parameter; the other events carry no parameters.
 */
package analytics

import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsLogger
constructor(
    private val analytics: FirebaseAnalytics?
) {

    fun logArchiveDeleted() {
        logEvent("archive_deleted")
    }

    fun logPasswordSignIn() {
        analytics?.logEvent("successful_sign_in", bundleOf("login_type" to "Password"))
    }

    fun logOAuthSignIn() {
        analytics?.logEvent("successful_sign_in", bundleOf("login_type" to "OAuth"))
    }

    fun logBackgroundBackupStarted() {
        logEvent("background_backup_started")
    }

    fun logBackgroundBackupSuccess() {
        logEvent("background_backup_success")
    }

    fun logEvent(name: String) {
        analytics?.logEvent(name, null)
    }

}
