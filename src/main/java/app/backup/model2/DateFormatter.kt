package app.backup.model2

import android.text.format.DateUtils
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.ocpsoft.prettytime.PrettyTime

object DateFormatter {

    private lateinit var ISO_1: DateFormat
    private lateinit var isoFormatNoMillis: DateFormat
    private lateinit var HUMAN: DateFormat
    private val relativeTimeFormatter = PrettyTime()

    // Initialize formatters
    fun initFormats() {
        // Устанавливаем формат ISO 8601 с поддержкой фракций секунд
        ISO_1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
        isoFormatNoMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        HUMAN = DateFormat.getDateTimeInstance()
    }

    // Parse ISO time string to milliseconds
    fun parseIsoTime(isoDateTime: String, defaultIfError: Long = 0): Long {
        // The shared formatters keep whatever time zone was last set, so each method sets its own
        // before use.
        ISO_1.timeZone = TimeZone.getTimeZone("GMT")
        isoFormatNoMillis.timeZone = TimeZone.getTimeZone("GMT")
        return try {
            // The pattern with milliseconds and a literal Z is tried first, then the one without
            // milliseconds. Anything else returns defaultIfError.
            ISO_1.parse(isoDateTime)?.time ?: defaultIfError
        } catch (e: ParseException) {
            try {
                isoFormatNoMillis.parse(isoDateTime)?.time ?: defaultIfError
            } catch (e2: ParseException) {
                defaultIfError
            }
        } catch (e: NullPointerException) {
            defaultIfError
        }
    }

    // Convert UTC ISO string to human-readable format in the current locale
    fun formatIsoToHuman(isoDateTime: String): String? {
        ISO_1.timeZone = TimeZone.getTimeZone("GMT")
        HUMAN.timeZone = TimeZone.getDefault()
        return try {
            // A null parse becomes an NPE here and is returned as null.
            val time = ISO_1.parse(isoDateTime)!!.time
            HUMAN.format(time)
        } catch (e: ParseException) {
            null
        } catch (e: NullPointerException) {
            null
        }
    }

    // Return relative time (e.g. "5 minutes ago", "Yesterday")
    fun getRelativeTime(time: Long, minResolution: Long): CharSequence {
        val defaLocale = Locale.getDefault()
        val needChangeLocale = AppConfig.isLocaleNotSupported(defaLocale)
        // The process-wide default locale is switched to English for the call, then restored.
        if (needChangeLocale) {
            Locale.setDefault(Locale("en"))
        }
        val result = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), minResolution, 0)
        if (needChangeLocale) {
            Locale.setDefault(defaLocale)
        }
        return result
    }

    // Format time in human-readable format (GMT)
    fun formatHumanTime(time: Long): String {
        // formatIsoToHuman leaves HUMAN on the device zone, so GMT is set again here.
        HUMAN.timeZone = TimeZone.getTimeZone("GMT")
        return HUMAN.format(Date(time))
    }

    // Format time in milliseconds to ISO format string (GMT)
    fun formatIsoTime(time: Long): String {
        ISO_1.timeZone = TimeZone.getTimeZone("GMT")
        return ISO_1.format(Date(time))
    }

    // Format ISO string to a human-readable date
    fun formatDate(time: String?): String? {
        if (time == null || time.isEmpty()) return null
        val parsedTime = parseIsoTime(time, -1)
        // A failed parse yields -1, which fails this check. Times before the epoch also return
        // null.
        if (parsedTime < 0) return null
        val dateFormatter: DateFormat = DateFormat.getDateInstance()
        return dateFormatter.format(Date(parsedTime))
    }

    // Format ISO string to relative date
    fun formatRelativeDate(time: String?): CharSequence? {
        if (time == null || time.isEmpty()) return null
        val parsedTime = parseIsoTime(time, -1)
        if (parsedTime < 0) return null
        relativeTimeFormatter.setLocale(Locale.getDefault())
        return relativeTimeFormatter.format(Date(parsedTime))
    }
}
