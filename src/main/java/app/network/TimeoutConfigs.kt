/*
 * Two shared TimeoutConfig instances, each created once when first used.
 */
package app.network

val defaultTimeouts: TimeoutConfig = TimeoutConfigImpl()
val extendedTimeouts: TimeoutConfig = MediaViewerPresenter()
