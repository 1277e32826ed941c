package app.backup.schedule

import java.util.concurrent.TimeUnit

/** Initial time delay before the execution of a work, applied when [enabled] is set. */
data class InitialTimeDelay(
    val enabled: Boolean,
    val delay: Long,
    val timeUnit: TimeUnit
)
