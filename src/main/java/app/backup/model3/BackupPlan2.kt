package app.backup.model3

/**
 * A Backup with a plan type and a recovery point (null if none) fetched per RetrievalStrategy.
 */
interface BackupPlan2: Backup {
    enum class BackupType {
        SYNC,
        DISK_BACKUP,
        ARCHIVE,
        ENTIRE_PC,
        BACKUP,
        FILE,
        IMAGE,
        EXCHANGE,
        SQL,
        SYS_STATE,
        APPLICATION,
        FILES_AND_FOLDERS
    }

    val planType: BackupType

    fun getRecoveryPoint(retrievalStrategy: RetrievalStrategy): NamedItem?
}
