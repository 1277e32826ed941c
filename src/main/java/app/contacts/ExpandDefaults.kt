/*
 * Supplies the fixed expand mode used when grouping contacts: ALWAYS_COLLAPSED.
 */
package app.contacts

internal object ExpandDefaults {
    private val defaultExpandMode = ExpandMode.ALWAYS_COLLAPSED

    fun getDefaultExpandMode() = defaultExpandMode
}
