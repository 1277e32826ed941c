package app.archive

/**
 * Interface to work with repository
 */
interface BackupInfoRepository {

    /**
     * @return current backup info
     */
    fun getBackupInfo(): BackupInfo

    /**
     * Remove current backup info
     */
    fun remove()

    /**
     * Apply [consumer] to the current backup info and save the result
     */
    fun observe(consumer: (BackupInfo) -> Unit)

    /**
     * @return current backup info or null if backup info is not exists
     */
    fun findBackupInfo(): BackupInfo?
}
