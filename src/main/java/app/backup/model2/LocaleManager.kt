/*
 * Persists a chosen locale in the default shared preferences and builds a Context configured for
 * it, also switching the JVM default locale and reinitialising DateFormatter. updateLocale does
 * the work in a fixed order: store the locale, build the localized context, then refresh the
 * formats. applyStoredLocale and applyLocale only choose which locale to pass to it. The object
 * also reads the configured country and guesses a two-letter country code from the SIM, the
 * network and the default locale.
 */
package app.backup.model2

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import java.util.Locale

object LocaleManager {
    private fun loadStoredLocale(context: Context, defaultLocale: Locale): Locale {
        // A missing "selected_language" entry falls back to defaultLocale.
        val languageTag =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getString("selected_language", null)
        return if (languageTag != null) {
            Locale.forLanguageTag(languageTag)
        } else {
            defaultLocale
        }
    }

    private fun storeLocale(context: Context, locale: Locale) {
        val preferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        // apply() writes asynchronously, while the in-memory preferences see the new tag at once.
        preferences.edit()
            .putString("selected_language", locale.toLanguageTag()).apply()
    }

    private fun createLocalizedContext(context: Context, locale: Locale): Context {
        // Changing the JVM default means later Locale.getDefault() calls, including the fallback
        // in applyStoredLocale, return this locale.
        Locale.setDefault(locale)
        val configuration =
            context.resources.configuration
        configuration.setLocale(locale)
        // Layout direction follows the locale, so an Arabic locale, for example, yields
        // right-to-left.
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }

    /**
     * Returns the configured country code.
     */
    fun getConfiguredCountry(context: Context): String {
        val l: Locale = context.resources.configuration.locales.get(0)
        return l.country ?: ""
    }

    /**
     * Probe SIM card state, carrier country, and default locale looking for the most
     * reasonable way to automatically default to a specific country code.
     */
    fun detectCountryCode(context: Context): String? {
        try {
            // First priority is SIM country
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val simCountry = tm.simCountryIso
            if (simCountry != null && simCountry.length == 2) {
                // For example "de" becomes "DE"; values of any other length fall through to the
                // network check.
                return simCountry.uppercase(Locale.US)
            }

            // Second priority is carrier country, skipped on CDMA phones
            if (tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                val networkCountry = tm.networkCountryIso
                if (networkCountry != null && networkCountry.length == 2) {
                    return networkCountry.uppercase(Locale.US)
                }
            }
        } catch (e: Exception) {
            // ignored
        }

        // Third priority is the default locale
        val locale: Locale = Locale.getDefault()
        // Reached when telephony yields nothing usable or throws; a default locale without a
        // two-letter country gives null.
        return if (locale.country == null || locale.country.length != 2) {
            null
        } else {
            locale.country
        }
    }

    fun applyStoredLocale(context: Context): Context {
        // The locale it loads is stored again, so the preference gets written even when it was
        // absent.
        return updateLocale(context, loadStoredLocale(context, Locale.getDefault()))
    }

    fun applyLocale(context: Context, defaultLocale: Locale): Context {
        return updateLocale(context, defaultLocale)
    }

    fun updateLocale(context: Context, locale: Locale): Context {
        storeLocale(context, locale)
        val updatedContext = createLocalizedContext(context, locale)
        // Runs after createLocalizedContext, so DateFormatter is reinitialised once the new JVM
        // default is in place.
        DateFormatter.initFormats()
        return updatedContext
    }
}
