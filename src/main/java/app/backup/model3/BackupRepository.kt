/*
 * Item source that lists backup plans in batches per RetrievalStrategy; listPlans may throw
 * MissingPlatformUrlException.
 */
package app.backup.model3

import com.ralrorel.mobile.domain.exception.MissingPlatformUrlException

interface BackupRepository: ItemSource {
    @Throws(MissingPlatformUrlException::class)
    fun listPlans(retrievalStrategy: RetrievalStrategy): Sequence<List<BackupPlan2>>
}
