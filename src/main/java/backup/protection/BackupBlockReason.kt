package backup.protection

/**
 * Declaration order fixes the ordinals; reordering changes ordinal and compareTo results.
 */
enum class BackupBlockReason {

    /**
     * Пользователь разлогинен/до этого не был залогинен
     */
    NOT_SIGNED_IN,

    NO_BACKUP,

    NO_START_BACKUP
}
