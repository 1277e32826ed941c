/*
 * Holds three yes/no protection flags with value equality and a readable string form.
 */
package backup.protection

class CheckProtectionInfo(
    val noSignedIn: Boolean,
    val noBackupAtAll: Boolean,
    val noTryingToBackup: Boolean,
) {
    override fun toString() =
        "CheckProtectionInfo(noSignedIn=$noSignedIn, " +
                "noBackupAtAll=$noBackupAtAll, " +
                "noTryingToBackup=$noTryingToBackup)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CheckProtectionInfo) return false

        if (noSignedIn != other.noSignedIn) return false
        if (noBackupAtAll != other.noBackupAtAll) return false
        if (noTryingToBackup != other.noTryingToBackup) return false

        return true
    }

    /**
     * For example, the flags true, false, true give 31 × 31 × 1 + 31 × 0 + 1 = 962.
     */
    override fun hashCode(): Int {
        var result = if (noSignedIn) 1 else 0
        result = 31 * result + (if (noBackupAtAll) 1 else 0)
        result = 31 * result + (if (noTryingToBackup) 1 else 0)
        return result
    }
}
