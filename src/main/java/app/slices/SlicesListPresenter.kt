/*
 * Presents the slices of one archive on a destination and lets the user open, delete or restore
 * them. newInstance packs the destination and archive ids and names into the arguments that the
 * later loads and comparisons read. Loading and deleting each run through startProcess, which
 * allows one coroutine per tag at a time and cancels it when its disposable is disposed. A delete
 * ends by calling updateRestoreState, which clears and refills slicesList before handing it to the
 * view. restoreLastBackup only sees what the last completed load put into slicesList.
 */
package app.slices

import restore.RestorableItem
import android.os.Bundle
import app.backup.model2.PermissionHelper
import app.backups.flow.FilesScenario
import app.login.LoginScreen
import app.model.ResourceKind
import logging.Logger2
import com.ralrorel.mobile.ui.RestoreSelectionPresenter
import io.reactivex.disposables.Disposables
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.backup.model3.Computer
import app.backup.model3.Device
import app.backup.model3.RetrievalStrategy
import java.util.LinkedList
import java.util.concurrent.CancellationException

class SlicesListPresenter : RestoreSelectionPresenter<SlicesListItem, SlicesListView>(
    null
) {

    /**
     * Cleared on the main dispatcher at the start of each load, then refilled inside the IO block;
     * restoreLastBackup reads whatever it holds at that moment.
     */
    private val slicesList = LinkedList<SlicesListItem>()
    /**
     * When true, restoreLastBackup fills the restore selection with the newest slice's sub-items
     * instead of opening the archive.
     */
    private var isSelectionMode = false

    companion object {
        val TAG: String = "SlicesListPresenter"
        /**
         * The load and the delete use separate tags, so one of each can run at once, but never two
         * of the same kind.
         */
        private const val updateListTag = "UPDATE_LIST_TAG"
        private const val removeSliceTag = "REMOVE_SLICE_TAG"

        /**
         * The bundle keys here are the ones the presenter's arguments are read by, so they must
         * stay in step with that reading.
         */
        fun newInstance(
            destinationId: String, destinationName: String,
            archiveId: String, archiveName: String
        ): SlicesListPresenter {
            val presenter = SlicesListPresenter()

            val args = Bundle()
            args.putString("archive_id", archiveId)
            args.putString("archive_name", archiveName)
            args.putString("di_id", destinationId)
            args.putString("name", destinationName)

            presenter.setArguments(args)
            return presenter
        }
    }

    init {
        screenName = TAG
    }

    /** SelectedItemsHolder's question, answered by the base's selection. */
    override fun hasSelection(): Boolean = hasSelection

    /**
     * Runs block in a coroutine kept under tag, one at a time per tag: returns null while one with
     * the tag is active. onError gets the failure, or null when block ended normally.
     */
    private fun startProcess(tag: String, dispatcher: CoroutineDispatcher,
                             onError: (Throwable?) -> Unit,
                             block: suspend CoroutineScope.() -> Unit): Job? {
        // A null result means nothing was started; both callers only log it.
        if (hasTag(tag)) return null
        val job = CoroutineScope(dispatcher).launch {
            var throwable: Throwable? = null
            try {
                block()
            } catch (t: Throwable) {
                // Catching Throwable also catches CancellationException, so the tag is still
                // cleared and onError still runs when the job is cancelled.
                throwable = t
            }
            // The tag is released before onError runs, so a process started from onError with the
            // same tag is not refused.
            clearTag(tag)
            onError(throwable)
        }
        // Disposing the entry stored under this tag cancels the coroutine.
        addDisposable(tag, Disposables.fromAction { job.cancel() })
        return job
    }

    override fun selectItem(item: SlicesListItem) {
        logging.Logger2.debug("onClick: $item")
        (scenario as FilesScenario).openArchiveForProviders(
            diId, name, archiveId,
            archiveName, item.id, true, LoginScreen.BACKUPS_LIST
        )
    }

    override fun showBackupInfos(mustUpdateList: List<Triple<String, String, com.ralrorel.mobile.ui.AbsWatchBackupFragment.BackupState>>) {
        logging.Logger2.debug("onMustUpdate $mustUpdateList")
        // Each triple whose first value equals archiveId asks for a forced reload; while one
        // reload runs, startProcess refuses the rest, though each one still calls showLoading.
        for (item in mustUpdateList) {
            if (archiveId == item.first) {
                updateRestoreState(true)
            }
        }
    }

    override fun showDefaultView() {
        logging.Logger2.debug("onMustUpdateFull")
        updateRestoreState(true)
    }

    override fun updateRestoreState(isForced: Boolean) {
        logging.Logger2.debug("updateList($isForced)")
        // The loading indicator is shown even when startProcess refuses; the job that is already
        // running hides it again.
        viewState.showLoading()
        val job = startProcess(updateListTag, Dispatchers.Main, onError = {
            viewState.hideLoading()
            if (it != null) {
                Logger2.error(it, "$updateListTag completed with error")
                if (it !is CancellationException) viewState.showError(it)
            }
        }) {
            slicesList.clear()
            withContext(Dispatchers.IO) {
                val c: Computer? = destinationManager.getDestinationById(diId)
                    .certificates.getComputer(archiveId, isForced)

                if (c != null) {
                    c.listBackups(isForced)
                        .forEach { device: Device ->
                            var item = SlicesListItem(device.hostName.toLong(), device.lastSeen, device.status, ResourceKind.Contacts, device.itemId)
                            val subitems: MutableList<SlicesListItem> = ArrayList()
                            val d = device.getDevice(RetrievalStrategy.CACHED_REFRESH_IF_NULL, false)
                            // When no device is retrieved, 0 is passed to ResourceKind.fromInt,
                            // and each kind it yields becomes a sub-item that copies the parent's
                            // id, second and third fields and itemId.
                            val osVersion: Int = d?.osVersion ?: 0
                            for (si in ResourceKind.fromInt(osVersion)) {
                                subitems.add(SlicesListItem(item.id, item.size, item.date, si, device.itemId))
                            }
                            item.slicesListItems = subitems
                            slicesList.add(item)
                        }
                }
            }
            // This runs back on the main dispatcher once withContext returns, so the view is
            // updated on the main thread.
            viewState.showSlices(slicesList)
            viewState.hideLoading()
        }
        if (job == null)
            logging.Logger2.info("Couldn't start '" + updateListTag + "' process. It seems we already have the active one.")
    }


    override fun onBackupIdChanged(backupId: Long?) {
        super.onBackupIdChanged(backupId)
        // A null backupId only goes to the base class; nothing is deleted.
        if (backupId != null) {
            logging.Logger2.info("Delete a slice with id: $backupId")
            viewState.onProgressEnd()
            val job = startProcess(removeSliceTag, Dispatchers.Main, onError = {
                viewState.onProgressStart()
                if (it != null) {
                    Logger2.error(it, "$removeSliceTag completed with error")
                    if (it !is CancellationException) viewState.showError(it)
                }
            }) {
                withContext(Dispatchers.IO) {
                    val d = destinationManager.getDestinationById(diId)

                    val c: Computer? = d.certificates.getComputer(archiveId, false)
                    if (c != null) {
                        // A slice is matched by its numeric hostName against backupId, and
                        // the cache drop below runs even when no device matched.
                        val device = c.listBackups(false).find { it.hostName.toLong() == backupId }
                        device?.sync()
                    }

                    d.certificates.rename(archiveId)
                }
                viewState.onProgressStart()
                // The reload uses its own tag, so it is not refused while this delete job is still
                // active.
                updateRestoreState(true)
            }
            if (job == null)
                logging.Logger2.info("Couldn't start '" + removeSliceTag + "' process. It seems we already have the active one.")
        }
    }

    override fun filterItems(list: List<SlicesListItem>): List<SlicesListItem> {
        return list
    }

    override fun buildPermissionsSet(itemsToRestore: Collection<Pair<String, RestorableItem>>): Set<String> {
        val permissions: MutableList<String> = mutableListOf()
        for (item in itemsToRestore) {
            permissions.addAll(
                PermissionHelper.getKindPermissions(
                    item.second.kind()
                )
            )
        }
        // Permissions shared by several items appear only once in the result.
        return permissions.toSet()
    }

    fun isDifferentArchive(
        destinationItemId: String, destinationName: String,
        archiveId: String, archiveName: String
    ): Boolean {
        // Returns true when any one of the four values differs, so the caller can tell that a
        // different archive was asked for.
        return diId != destinationItemId || name != destinationName
                || this.archiveId != archiveId || this.archiveName != archiveName
    }

    /**
     * Sent when user clicks the delete button of a slice
     */
    fun onDeleteClick(item: SlicesListItem) {
        logging.Logger2.debug("onDeleteButtonClick: $item")
        viewState.showDeleteSliceConfirmation(
            item.id,
            item.size,
            item.date
        )
    }

    /**
     * Sent when user clicks the restore last backup button
     */
    fun restoreLastBackup() {
        logging.Logger2.debug("onRestoreLastBackupClick")
        // the slice with the highest id is the last backup
        val item = slicesList.iterator().run {
            if (!hasNext()) return@run null
            val next = next()
            if (!hasNext()) return@run next
            var max = next
            var itemId = max.id ?: 0L
            do {
                val next = next()
                val nextId = next.id ?: 0L
                if (itemId < nextId) {
                    itemId = nextId
                    max = next
                }
            } while (hasNext())
            return@run max
        }
        if (item != null) {
            logging.Logger2.debug("The last backup from the list is: $item")
            if (isSelectionMode) {
                // The base selection items are replaced, not merged, with the newest slice's
                // sub-items.
                getItems().clear()
                getItems().addAll(item.slicesListItems)
                viewState.showRestoreSelection()
            } else {
                selectItem(item)
            }
        }
    }
}
