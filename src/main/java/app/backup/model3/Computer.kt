/*
 * Backup with an optional OS name that lists its backups as Devices; getLastBackup defaults to
 * REFRESH.
 */
package app.backup.model3

interface Computer: Backup {
    val osName: String?

    fun getLastBackup(getType: RetrievalStrategy = RetrievalStrategy.REFRESH): Device?

    fun listBackups(refresh: Boolean): List<Device>
}
