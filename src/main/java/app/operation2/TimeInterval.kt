/*
 * Maps each interval to an offset in milliseconds; NONE and STOP both carry -1 instead of a
 * duration.
 */
package app.operation2

import java.util.concurrent.TimeUnit

enum class TimeInterval(val timeOffset: Long) {
    NONE(-1),
    SHORT(TimeUnit.HOURS.toMillis(1)),
    LONG(TimeUnit.DAYS.toMillis(1)),
    STOP(-1)
}
