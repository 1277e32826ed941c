/*
 * Holds the mutable display state of one settings row for SettingsAdapter, keyed by the MenuOption
 * it wraps, whose identity decides item equality in the adapter's sorted list; toString delegates
 * to that option.
 */
package settings.ui

class SettingsItemModel(val settingsItem: MenuOption) {
    var titleResId = 0
    var subtitleResId = 0
    var description: String? = null
    var startIconResId = 0
    var endIconResId = 0
    var editable = false
    var unlocked = false
    var hasSwitch = false
    var isChecked = false // Whether the switch is checked
    var checkable = false
    var counter: Int = 0
    var counterVisible = false
    var attention = false
    var visible = false
    var hint: String? = null
        private set
    var tooltip: String? = null
        private set

    override fun toString() = settingsItem.toString()
}
