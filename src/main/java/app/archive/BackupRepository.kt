/*
 * Declares reactive access to stored backup jobs, the resources queued for backup and analyzed
 * counts per kind, plus the Scheduler exposed as statusFlow.
 */
package app.archive

import app.model.ResourceKind
import io.reactivex.Flowable as h_2
import io.reactivex.Scheduler as s_2

interface BackupRepository {
    val statusFlow: s_2

    fun getBackups(): h_2<List<BackupInfo>>
    fun getAnalyzedCounters(destinationItemId: String): h_2<Map<ResourceKind, Long>>
    fun getResourcesToBackup(): h_2<List<ResourcesToBackupInfo>>
    fun observeUpdates(): h_2<Unit>
    fun getBackupById(id: String): h_2<BackupInfo>
}
