/*
 * Pairs a mode value with the string resource naming it.
 */
package settings.ui

import androidx.annotation.StringRes

class ModeItem<T>(private val mode: T, @StringRes private val textResId: Int) {
    fun getMode(): T = mode
    @StringRes
    fun getTextResId(): Int = textResId
}
