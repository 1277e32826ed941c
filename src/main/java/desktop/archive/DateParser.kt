/*
 * Converts optional timestamp strings from entities into epoch milliseconds, for use by the backup
 * and file wrappers.
 */
package desktop.archive

import logging.Logger2
import items.DateFormatDelegate
import java.text.ParseException

/**
 * Both formatters are module-private and come from the same delegate, so they differ only in
 * pattern.
 */
private val dateFormatterFull by DateFormatDelegate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
private val dateFormatter by DateFormatDelegate("yyyy-MM-dd'T'HH:mm:ss'Z'")

// Tries the format with milliseconds first, then without; returns 0 if neither matches.
fun parseDate(date: String?): Long {
    var parseResult = 0L
    if (date != null) {
        try {
            parseResult = dateFormatterFull.parse(date).time
        } catch (e: ParseException) {
            try {
                parseResult = dateFormatter.parse(date).time
            } catch (e1: ParseException) {
                Logger2.log(e1, "Couldn't parse the date $date")
            }
        }
    }
    // A null input returns 0 without logging, while unparseable text is logged before 0 is
    // returned.
    return parseResult
}
