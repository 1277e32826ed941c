/*
 * Enumerates backup kinds and splits them into browsable and ignored ones.
 */
package app.model

enum class BackupKind {
    UNKNOWN,
    ENTIRE_PC,
    DISK_BACKUP,
    FILES_AND_FOLDERS,
    ARCHIVE,
    SYNC,
    BACKUP,
    FILE,
    IMAGE,
    EXCHANGE,
    SQL,
    SYS_STATE,
    APPLICATION;

    /**
     * Every kind except these five is browsable; isIgnored is its exact negation.
     */
    fun isBrowsable(): Boolean {
        return this != UNKNOWN && this != EXCHANGE && this != SQL && this != SYS_STATE && this != APPLICATION
    }

    fun isIgnored(): Boolean {
        return !isBrowsable()
    }
}
