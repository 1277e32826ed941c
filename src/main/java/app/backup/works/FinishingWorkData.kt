/*
 * Describes which unique work, if any, is finishing when updateWorks runs, and whether that work
 * may be scheduled again while still unfinished. The default instance, with no name and no force
 * flag, stands for a regular update. equals and hashCode compare both fields.
 */
package app.backup.works

class FinishingWorkData(
    val finishingWorkName: String? = null,
    private val forceReschCurrentWork: Boolean = false
) {
    fun isFinishingWork(name: String) = finishingWorkName == name

    /**
     * Example: FinishingWorkData(name, true) returns true only for name; a null finishingWorkName
     * never matches.
     */
    fun shouldForceReschedule(workName: String) = workName == finishingWorkName && forceReschCurrentWork

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FinishingWorkData) return false

        if (finishingWorkName != other.finishingWorkName) return false
        if (forceReschCurrentWork != other.forceReschCurrentWork) return false

        return true
    }

    override fun hashCode(): Int {
        var result = finishingWorkName?.hashCode() ?: 0
        result = 31 * result + (if (forceReschCurrentWork) 1 else 0)
        return result
    }

    override fun toString(): String = "FinishingWorkData(finishingWorkName=$finishingWorkName, forceReschCurrentWork=$forceReschCurrentWork)"
}
