/*
 * Process-wide mutable strings, empty until set, read by UserAgentInterceptor per request.
 */
package app.network

object AppInfo {
    var appName: String = ""
    var appVersion: String = ""
    var applicationId: String = ""
    var deviceModel: String = ""
    var buildNumber: String = ""
    var androidVersion: String = ""
}
