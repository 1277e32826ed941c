/*
 * Gives each unique work a fixed name, which WorkManager uses as its unique key, and the tags the
 * scheduler attaches. Names drive replace, keep and cancel-by-name. Shared tags let one cancel
 * span several types: BACKUP covers five types, and CONTINUOUS_BACKUP_OR_ANALYZE covers two.
 */
package app.backup.schedule

enum class UniqueWorkType(val workName: String, val tags: List<WorkTag>) {
    TRIGGER_BACKUP("TRIGGER_WORK_NAME", listOf(
        WorkTag.BACKUP, WorkTag.CONTINUOUS_BACKUP_OR_ANALYZE, WorkTag.CONTINUOUS_BACKUP
    )),
    ANALYZE_BACKUP("ANALYZE_BACKUP_WORK_NAME", listOf(WorkTag.CONTINUOUS_BACKUP_OR_ANALYZE)),
    MANUAL_BACKUP("MANUAL_BACKUP_WORK_NAME", listOf(WorkTag.BACKUP, WorkTag.MANUAL_BACKUP)),
    RESUME_MANUAL_BACKUP_AFTER_PAUSE("RESUME_MANUAL_BACKUP_AFTER_PAUSE_WORK_NAME", listOf(
        WorkTag.BACKUP, WorkTag.ONE_TIME_BACKUP, WorkTag.CONTINUOUS_BACKUP
    )),
    RESUME_MANUAL_BACKUP_AFTER_INTERRUPTION("RESUME_MANUAL_BACKUP_AFTER_INTERRUPTION_WORK_NAME", listOf(
        WorkTag.BACKUP, WorkTag.ONE_TIME_BACKUP, WorkTag.CONTINUOUS_BACKUP
    )),
    AFTER_SETTINGS_CHANGE_BACKUP("AFTER_SETTINGS_CHANGE_BACKUP_WORK_NAME", listOf(
        WorkTag.BACKUP, WorkTag.ONE_TIME_BACKUP, WorkTag.CONTINUOUS_BACKUP
    )),
    CHECK_PROTECTION("CHECK_PROTECTION_WORK_NAME", listOf(WorkTag.MISC)),
    UPDATE_AVAILABLE("UPDATE_AVAILABLE_WORK_NAME", listOf(WorkTag.MISC))
}
