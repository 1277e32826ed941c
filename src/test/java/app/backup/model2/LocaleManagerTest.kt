package app.backup.model2

import android.content.Context
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocaleManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val initial: Locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(initial)

    private fun storedLanguage() =
        PreferenceManager.getDefaultSharedPreferences(context).getString("selected_language", null)

    @Test
    fun unsupportedSystemLocaleRunsTheAppInEnglishAndStoresIt() {
        Locale.setDefault(Locale.GERMANY)
        assertTrue(AppConfig.isLocaleNotSupported(Locale.GERMANY))

        context.applyLocalePolicy()

        assertEquals("en", Locale.getDefault().language)
        assertEquals("en", storedLanguage())
    }

    @Test
    fun supportedSystemLocaleIsKept() {
        Locale.setDefault(Locale.UK)
        assertFalse(AppConfig.isLocaleNotSupported(Locale.UK))

        context.applyLocalePolicy()

        assertEquals(Locale.UK, Locale.getDefault())
        assertEquals("en-GB", storedLanguage())
    }

    @Test
    fun storedLocaleWinsOverTheDefault() {
        LocaleManager.updateLocale(context, Locale.CANADA)
        Locale.setDefault(Locale.UK)

        val localized = LocaleManager.applyStoredLocale(context)

        assertEquals(Locale.CANADA, Locale.getDefault())
        assertEquals("CA", LocaleManager.getConfiguredCountry(localized))
    }

    @Test
    fun countryComesFromSimThenNetworkThenLocale() {
        val telephony = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        telephony.setSimCountryIso("fr")
        assertEquals("FR", LocaleManager.detectCountryCode(context))

        telephony.setSimCountryIso("")
        telephony.setNetworkCountryIso("de")
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM)
        assertEquals("DE", LocaleManager.detectCountryCode(context))

        // A CDMA phone's network country is skipped, so the default locale's region answers.
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA)
        Locale.setDefault(Locale.ITALY)
        assertEquals("IT", LocaleManager.detectCountryCode(context))

        // A numeric region is no country code.
        Locale.setDefault(Locale.forLanguageTag("es-419"))
        assertNull(LocaleManager.detectCountryCode(context))
    }
}
