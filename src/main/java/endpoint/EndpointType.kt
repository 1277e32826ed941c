/*
 * Enumerates three endpoint categories: infrastructure, mobile and desktop.
 */
package endpoint

enum class EndpointType {
    INFRASTRUCTURE,
    MOBILE, DESKTOP
}
