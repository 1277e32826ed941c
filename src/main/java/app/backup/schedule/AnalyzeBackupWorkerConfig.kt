package app.backup.schedule

import java.util.concurrent.TimeUnit

/**
 * Defines the properties and specifications about the constraints of the selected task. Depending
 * on which kind of task type is chosen, additional necessary configuration elements can be defined
 * (or not allowed).
 */
data class AnalyzeBackupWorkerConfig(
    val workType: UniqueWorkType,
    val interval: Long,
    val intervalTimeUnit: TimeUnit,
    val flexInterval: Long,
    val flexIntervalTimeUnit: TimeUnit
) : BaseWorkerConfig()
