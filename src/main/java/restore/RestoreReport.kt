package restore

/**
 * Counts of a restore: items restored, skipped (duplicates or deleted) and failed.
 */
data class RestoreReport(val restoredCount: Int, val skippedCount: Int, val failedCount: Int) {
    /** Paths of the files a restore wrote to the phone's storage (set by RestoreOperation). */
    var restoredFilePaths: List<String> = emptyList()

    /** The sums of both reports' counts, with the files of both. */
    fun merge(restoreReport: RestoreReport) = RestoreReport(
        restoredCount + restoreReport.restoredCount,
        skippedCount + restoreReport.skippedCount,
        failedCount + restoreReport.failedCount
    ).also { it.restoredFilePaths = restoredFilePaths + restoreReport.restoredFilePaths }
}
