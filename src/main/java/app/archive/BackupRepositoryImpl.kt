/*
 * Implements BackupRepository over Database. The task DAO supplies job lists, single jobs and
 * scheduled-job changes, the account DAO supplies analyzed counts, and BackupMapper turns rows
 * into result objects. Each method maps the DAO's Flowable, so every new database emission
 * produces a fresh result.
 */
package app.archive

import analysis.ResourceType
import app.model.ResourceKind
import backup.BackupMapper
import com.ralrorel.mobile.domain.storage.Database
import io.reactivex.Flowable as h_2
import io.reactivex.Scheduler as s_2

class BackupRepositoryImpl(
    private val database: Database
) : BackupRepository {

    override val statusFlow: s_2 = database.dbScheduler

    override fun getBackups(): h_2<List<BackupInfo>> {
        return database.taskDao.getAllJobs()!!.map {
            it!!.map { e ->
                BackupMapper.toBackupInfo(e!!)
            }
        }
    }

    override fun observeUpdates(): h_2<Unit> {
        // distinctUntilChanged drops a list equal to the previous one, so subscribers get a Unit
        // tick only when the scheduled jobs differ.
        return database.taskDao.getScheduledJobs()!!.distinctUntilChanged().map {
            Unit
        }
    }

    override fun getResourcesToBackup(): h_2<List<ResourcesToBackupInfo>> {
        return database.taskDao.getResourcesToBackup()!!.map {
            it!!.map { e ->
                BackupMapper.toEntityResult(e!!)
            }
        }
    }

    /**
     * Merges the detailed resource types into five kinds and sums their counts; for example,
     * CONTACT 3 and CONTACT_GROUP 2 give Contacts 5. A kind with no rows is absent from the map
     * rather than 0.
     */
    override fun getAnalyzedCounters(destinationItemId: String): h_2<Map<ResourceKind, Long>> {
        return database.accountDao.observeAnalyzedCounters(destinationItemId).map { list ->
            val map = mutableMapOf<ResourceKind, Long>()
            list.forEach { item ->
                val kind = when (item.type) {
                    ResourceType.PHOTO -> ResourceKind.Photos
                    ResourceType.VIDEO -> ResourceKind.Videos
                    ResourceType.CONTACT, ResourceType.CONTACT_GROUP -> ResourceKind.Contacts
                    ResourceType.MESSAGE, ResourceType.MESSAGE_THREAD -> ResourceKind.Messages
                    ResourceType.CALENDAR, ResourceType.CALENDAR_EVENT -> ResourceKind.Calendars
                }
                map[kind] = (map[kind] ?: 0L) + item.count
            }
            map
        }
    }

    override fun getBackupById(id: String): h_2<BackupInfo> {
        return database.taskDao.observeJob(id)!!.map {
            BackupMapper.toBackupInfo(it!!)
        }
    }
}
