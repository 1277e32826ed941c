/*
 * Watches the list of backups and tells the subclass what changed between two emissions.
 * loadBackupInfos subscribes on the io scheduler, handles results on the main thread, and keeps
 * the last list in backupInfos for the next comparison. The first emission, or a change in list
 * size, calls showDefaultView. Otherwise, entries whose archive, commit or failure fields changed
 * become (id, name, BackupState) triples passed to showBackupInfos. The subscription is registered
 * under WATCH_TAG in createView and cleared in destroyView.
 */
package com.ralrorel.mobile.ui

import app.archive.BackupInfo
import app.backups.flow.BaseNavigator
import app.restore.TaggedBaseView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.LinkedList

abstract class AbsWatchBackupFragment<V : PresenterView, S : BaseNavigator> :  TaggedBaseView<V, S>() {

    private var backupInfos: List<BackupInfo>? = null

    protected fun loadBackupInfos() {
        val disposable = backupStateWatcher.getBackups()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { infos: List<BackupInfo> ->
                val list = LinkedList<Triple<String, String, BackupState>>()
                val previous = backupInfos
                val reset: Boolean
                // Entries are compared one by one only when both lists have the same size. A new
                // id in a same-size list finds no old entry and is skipped, without a reset.
                if (!(previous != null && infos.size == previous.size)) {
                    reset = true
                } else {
                    for (info in infos) {
                        val old = backupInfos?.firstOrNull { it.id == info.id }
                        if (old != null) {
                            val wasCreatingArchive = old.isPendingCreation
                            val isCreatingArchive = info.isPendingCreation
                            val hadBackup = old.committed
                            val hasBackup = info.committed
                            val oldBackupTime = old.commitTime
                            val newBackupTime = info.commitTime
                            val oldStatus = old.lastBackupFailureType
                            val newStatus = info.lastBackupFailureType
                            if (!(wasCreatingArchive == isCreatingArchive && hadBackup == hasBackup &&
                                        oldBackupTime == newBackupTime && oldStatus == newStatus)
                            ) {
                                // Keeps the old device name and falls back to the new one when the
                                // old name is empty.
                                val name = if (old.deviceName.isNotEmpty()) old.deviceName else info.deviceName
                                // The first matching case wins. For example, an entry that had no
                                // name and is now pending creation counts as CREATING_ARCHIVE even
                                // if it also became committed. A change in the failure type alone
                                // falls through to HZ.
                                val state = when {
                                    old.deviceName.isEmpty() && isCreatingArchive -> BackupState.CREATING_ARCHIVE
                                    !old.committed && info.committed -> BackupState.FIRST_BACKUP
                                    old.committed && info.committed && oldBackupTime != newBackupTime -> BackupState.NEW_BACKUP
                                    else -> BackupState.HZ
                                }
                                list.add(Triple(old.id, name, state))
                            }
                        }
                    }
                    reset = false
                }
                backupInfos = infos
                // With no reset and an empty change list, neither callback runs.
                if (reset) {
                    showDefaultView()
                } else if (list.isNotEmpty()) {
                    showBackupInfos(list)
                }
            }
        addDisposable(WATCH_TAG, disposable)
    }

    /**
     * Clearing WATCH_TAG disposes the subscription. destroyView calls this before
     * super.destroyView.
     */
    protected fun dismissProgress() {
        clearTag(WATCH_TAG)
    }

    override fun createView() {
        super.createView()
        loadBackupInfos()
    }

    override fun destroyView(isFinishing: Boolean) {
        dismissProgress()
        super.destroyView(isFinishing)
    }

    abstract fun showDefaultView()
    abstract fun showBackupInfos(list: List<Triple<String, String, BackupState>>)
    companion object {
        private val WATCH_TAG = "WATCH_BACKUP_INFO_TAG"
    }
    enum class BackupState {
        HZ,
        CREATING_ARCHIVE,
        FIRST_BACKUP,
        NEW_BACKUP
    }
}
