/*
 * Property delegate that gives each calling thread its own SimpleDateFormat, because that class
 * keeps mutable state while formatting.
 */
package items

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Lazily creates one GMT date format per thread. */
internal class DateFormatDelegate(private val format: String) : ReadOnlyProperty<Nothing?, DateFormat> {

    private val threadLocal = ThreadLocal<DateFormat>()

    override fun getValue(thisRef: Nothing?, property: KProperty<*>): DateFormat {
        // On a thread's first read, this builds the formatter with an English locale so that
        // output does not depend on the device locale.
        return threadLocal.get() ?: SimpleDateFormat(format, Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }.also {
            // The instance is cached so that later reads on this thread reuse it.
            threadLocal.set(it)
        }
    }
}
