/*
 * Builds localized strings by inserting the first configured locale's language code as a format
 * argument into each string resource.
 */
package app.util

import android.content.Context
import android.text.TextUtils
import java.util.Locale

object LocaleHelper
{
  fun getLocalizedStrings(context: Context, vararg urls: Int): Array<Any?>
  {
    val resources = context.getResources()
    val defaultLocale = resources.configuration.locales.get(0)
    val languageCode = getLanguageCode(defaultLocale)
    return urls.map { id -> context.getString(id, languageCode) }.toTypedArray()
  }

  fun getLanguageCode(locale: Locale): String
  {
    // Chinese is split by country: plain zh gives zh-hant, zh with a country such as CN gives
    // zh-hans; other languages pass through unchanged.
    return if (Locale.CHINA.language != locale.language)
    {
      locale.language
    }
    else
    {
      if (TextUtils.isEmpty(locale.country))
      {
        "zh-hant"
      }
      else
      {
        "zh-hans"
      }
    }
  }
}
