/*
 * A mutable row model: its type sets the row's identity and sort order, while the other fields
 * control what the row shows.
 */
package app.accountprovider

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

class ProviderItem(val type: ProviderType) {

    @DrawableRes
    var iconRes = 0

    @StringRes
    var titleRes = 0
    var description: String? = null
    var isDescriptionVisible = true
    var isVisible = false
}
