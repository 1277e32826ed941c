/*
 * Declares storage of backup jobs: lookup by id through the index operator, saving and deleting.
 * It also offers Flowable streams, imported under an alias, of all jobs, their schedule
 * parameters, resource counts and a single observed job.
 */
package app.backup

import app.backup.model.BackupEntity
import io.reactivex.Flowable as h_2

interface JobStore {
    operator fun get(id: String): BackupEntity?
    fun getAllJobs(): h_2<List<BackupEntity?>?>?
    fun getScheduledJobs(): h_2<List<ScheduledJobParameters?>?>?
    fun getResourcesToBackup(): h_2<List<ResourcesToBackup?>?>?
    fun saveJob(job: BackupEntity)
    fun deleteJob(id: String)
    fun observeJob(id: String): h_2<BackupEntity?>?

    data class ScheduledJobParameters(private val id: String, private val startAt: Long?, private val disabled: Boolean)
    /**
     * Pairs a job id with its desired-resource value, held as an Int.
     */
    data class ResourcesToBackup(val id: String, val desiredResources: Int)

}
