/*
 * Pairs a minimum update delay and a maximum delay under one TimeUnit.
 */
package app.backup.schedule

import java.util.concurrent.TimeUnit

data class TriggerUpdateIntervals(
    val updateDelayMin: Long, val maxDelay: Long, val timeUnit: TimeUnit
)
