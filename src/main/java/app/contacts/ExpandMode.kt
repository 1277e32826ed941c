/*
 * Three expansion modes, visible only within this Kotlin module.
 */
package app.contacts

internal enum class ExpandMode {
    ALWAYS_EXPANDED, ALWAYS_COLLAPSED, MANUAL
}
