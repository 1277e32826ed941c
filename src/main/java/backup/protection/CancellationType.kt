/*
 * Ranks the two cancellation kinds: MANUAL outranks everything, and WORK_STOP outranks only the
 * absence of a cancellation.
 */
package backup.protection

enum class CancellationType {
    WORK_STOP,
    MANUAL;

    fun hasHigherPriority(other: CancellationType?): Boolean {
        return other == null || this == MANUAL
    }

    companion object {
        fun pickHigherPriority(
            cancellationType: CancellationType?,
            cancellationType2: CancellationType?
        ): CancellationType? {
            // With both set, MANUAL wins; for example, WORK_STOP and MANUAL give MANUAL, and two
            // equal kinds give that kind.
            return if (cancellationType == null || cancellationType2 == null) {
                cancellationType ?: cancellationType2
            } else if (cancellationType.hasHigherPriority(cancellationType2)) {
                cancellationType
            } else {
                cancellationType2
            }
        }
    }
}
