/*
 * Pairs the report service links with its API. login posts the credentials to the session link and
 * runs the call through executeChecked.
 */
package app.feedback

import app.api2.ReportApi
import app.destination.cloud.executeChecked
import com.ralrorel.mobile.domain.wrm.entity.LoginData
import com.ralrorel.mobile.domain.wrm.entity.ReportLinksEntity

class FeedbackSession(val remoteResource: ReportLinksEntity, val feedbackApi: ReportApi) {
    fun login(username: String, password: String) {
        feedbackApi
                .login(remoteResource.session, LoginData(username, password))
                .executeChecked()
    }
}
