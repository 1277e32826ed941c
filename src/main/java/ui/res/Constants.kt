package ui.res

/**
 * What this build carries: the optional features it enables (AppConfig reads "device" and
 * "storage", which turn on the device and storage quota checks) and the languages its resources
 * are written in.
 */
object Constants {
    val enabledFeatures: Set<String>? = setOf("device", "storage")

    val supportedLanguages: Set<String> = setOf("en")
}
