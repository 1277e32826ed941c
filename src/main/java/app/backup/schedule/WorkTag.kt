/*
 * Defines the tag strings attached to requests; cancelling by BACKUP or by
 * CONTINUOUS_BACKUP_OR_ANALYZE reaches every request that carries that tag.
 */
package app.backup.schedule

enum class WorkTag(val tagName: String) {
    BACKUP("BACKUP_WORK_TAG"),
    CONTINUOUS_BACKUP("CONTINUOUS_BACKUP_WORK_TAG"),
    CONTINUOUS_BACKUP_OR_ANALYZE("CONTINUOUS_BACKUP_OR_ANALYZE_WORK_TAG"),
    ONE_TIME_BACKUP("ONE_TIME_BACKUP_WORK_TAG"),
    MANUAL_BACKUP("MANUAL_BACKUP_WORK_TAG"),
    MISC("MISC_WORK_TAG")
}
