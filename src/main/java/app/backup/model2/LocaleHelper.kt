/*
 * Picks the app locale, English when AppConfig rejects the system locale and the system locale
 * otherwise, then applies it through LocaleManager.
 */
package app.backup.model2

import android.content.Context
import java.util.Locale

val englishLocale = Locale("en")

fun Context.applyLocalePolicy(){
    val systemLocale = Locale.getDefault()

    val shouldForceEnglish: Boolean = AppConfig.isLocaleNotSupported(systemLocale)

    val targetLocale = if (shouldForceEnglish) englishLocale else Locale.getDefault()

    LocaleManager.updateLocale(this, targetLocale)
}
