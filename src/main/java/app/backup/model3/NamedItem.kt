/*
 * FileSource that also carries a non-null name; BackupPlan2 returns one as its recovery point.
 */
package app.backup.model3

interface NamedItem: FileSource {
    val name: String
}
