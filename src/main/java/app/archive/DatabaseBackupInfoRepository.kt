/*
 * Stores one backup's state in the database task row keyed by the constructor id and maps it to
 * BackupInfo through BackupMapper. When only a resource row exists, a read creates a default task
 * row. observe reads the info, changes it and writes it back inside one transaction.
 */
package app.archive

import backup.BackupMapper
import com.ralrorel.mobile.domain.exception.NoDiFoundException
import com.ralrorel.mobile.domain.storage.Database
import app.backup.model.BackupEntity
import java.util.concurrent.Callable

/**
 * Database implementation of [BackupInfoRepository] interface
 */
class DatabaseBackupInfoRepository(
    private val id: String,
    private val database: Database
) : BackupInfoRepository {

    override fun getBackupInfo(): BackupInfo {
        // Throws NoDiFoundException with the id when neither a task row nor a resource row exists.
        return findBackupInfo() ?: throw NoDiFoundException(id)
    }

    override fun remove() {
        // Only the task row is deleted. If a resource row remains, the next read creates a fresh
        // default task row.
        database.taskDao.deleteJob(id)
    }

    override fun observe(consumer: (BackupInfo) -> Unit) {
        database.runInTransaction {
            notifyInfo(consumer)
        }
    }

    override fun findBackupInfo(): BackupInfo? {
        return database.runInTransaction(Callable {
            return@Callable loadBackupInfo()
        })
    }

    private fun loadBackupInfo(): BackupInfo? {
        val task: BackupEntity?
        var backupTask = database.taskDao.get(id)
        if (backupTask != null) {
            return BackupMapper.toBackupInfo(backupTask)
        } else if (database.resourceDao.get(id) == null) {
            return null
        } else {
            task = BackupEntity(id)
            database.taskDao.saveJob(task)
            backupTask = task
            return BackupMapper.toBackupInfo(backupTask)
        }
    }

    private fun notifyInfo(consumer: (BackupInfo) -> Unit) {
        val info = findBackupInfo()
        if (info != null) {
            consumer(info)
            val newEntity = BackupMapper.toBackupEntity(info)
            database.taskDao.saveJob(newEntity)
        }
    }
}
