/*
 * Loads the resource kinds stored in one backup of an archive on a destination and shows them as a
 * selectable list. updateRestoreState is the entry point. It reuses the cached items when they are
 * present; otherwise it fetches a destination/backup pair on the io scheduler.
 * startDestinationLoad then picks the backup, records its item id and device host name, and passes
 * a number to addResourceItems, which expands it into items. The LIST and DEVICE tags stop a new
 * load from starting while one is running. Photos and Videos share one list entry, and Videos
 * selection is folded into Photos.
 */
package app.providers

import restore.RestorableItem
import android.os.Bundle
import app.backup.model2.PermissionHelper
import app.backups.flow.FilesScenario
import app.di.Destination
import logging.Logger
import app.model.ResourceKind
import com.ralrorel.mobile.domain.exception.NoArchiveFoundException
import app.backup.model3.Backup
import app.backup.model3.ItemId
import app.backup.model3.Computer as MobileArchive
import app.backup.model3.RetrievalStrategy
import com.ralrorel.mobile.ui.RestoreSelectionPresenter
import io.reactivex.schedulers.Schedulers
import io.reactivex.Single as t_2
import io.reactivex.android.schedulers.AndroidSchedulers

class ProvidersListPresenter : RestoreSelectionPresenter<ResourceItem, ProvidersView>(null) {

    /**
     * Assigned on the io thread in startDestinationLoad; updateRestoreState checks isInitialized
     * before reusing cached items, and addResourceItems stamps every item with it.
     */
    private lateinit var backupObjectId: ItemId

    /**
     * Device host name of the loaded backup, empty until a load succeeds; with name "Home" and
     * host "laptop", title reads "Home: laptop".
     */
    private var subtitle: String = ""

    val title: String
        get() = "$name: $subtitle"

    init {
        screenName = TAG
        subtitle = ""
    }

    /** SelectedItemsHolder's question, answered by the base's selection. */
    override fun hasSelection(): Boolean = hasSelection

    override fun filterItems(items: List<ResourceItem>): List<ResourceItem> {
        return items
    }

    /**
     * Gathers the permissions of each item's kind; converting to a set drops duplicates when
     * several items need the same permission.
     */
    override fun buildPermissionsSet(itemsToRestore: Collection<Pair<String, RestorableItem>>): Set<String> {
        return mutableListOf<String>()
            .apply {
                for (pair in itemsToRestore) {
                    this += PermissionHelper.getKindPermissions(pair.second.kind())
                }
            }
            .toSet()
    }

    /**
     * With a sliceId other than -1, lists the archive's backups (forcing a refresh only for
     * REFRESH) and matches each hostName parsed as Long against sliceId; otherwise takes the last
     * backup. A missing backup throws NullPointerException, which reaches the error callback.
     * Emits the device osVersion (or -1) paired with the backup hostName as Long.
     */
    private fun startDestinationLoad(diNarsAndId: Pair<Destination, Backup?>, retrievalStrategy: RetrievalStrategy) {
        addDisposable(
            DEVICE_TASK_TAG,
            t_2
                .fromCallable {
                    val surrogateBackup = diNarsAndId.second
                    // The cast fails when second is null or another type, and that failure also
                    // goes to the error callback.
                    val computer = surrogateBackup as MobileArchive
                    val backup = when {
                        sliceId != -1L ->
                            computer
                                .listBackups(retrievalStrategy == RetrievalStrategy.REFRESH)
                                .firstOrNull { backup -> backup.hostName.toLong() == sliceId }
                                ?: throw NullPointerException("No backup with id:$sliceId for archive with id=$archiveId exists")

                        else ->
                            computer.getLastBackup(retrievalStrategy)
                                ?: throw NullPointerException("No lastBackup for archive with id=$archiveId exists")
                    }
                    val device = backup.getDevice(retrievalStrategy, false)

                    // Written off the main thread, then read on the main thread in
                    // addResourceItems after observeOn.
                    backupObjectId = backup.itemId
                    subtitle = device?.hostName ?: ""

                    val osVersion = device?.osVersion ?: -1
                    osVersion to backup.hostName.toLong()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { clearTag(DEVICE_TASK_TAG) }
                .subscribe({ possibleResources ->
                    Logger.debug("possibleResources:${possibleResources.first}")
                    // Only the first element of the pair is used; ResourceKind.fromInt decodes it.
                    addResourceItems(possibleResources.first)
                }, { e: Throwable ->
                    viewState.hideProgress()
                    viewState.showError(e)
                    // Unlike handleGetDestinationItemError, this path never falls back to the
                    // scenario.
                    release()
                })
        )
    }

    /**
     * Shared failure path; only NoArchiveFoundException also hands control to
     * FilesScenario.restoreBackup.
     */
    private fun handleGetDestinationItemError(e: Throwable) {
        viewState.hideProgress()
        viewState.showError(e)
        release()
        if (e is NoArchiveFoundException) {
            (scenario as FilesScenario).restoreBackup()
        }
    }

    /**
     * Appends to the existing list without clearing it, then shows the filtered list and ends
     * progress.
     */
    private fun addResourceItems(possibleResources: Int) {
        Logger.debug("processResourceKinds:$possibleResources")
        ResourceKind
            .fromInt(possibleResources)
            .forEach { kind ->
                val resourceItem = ResourceItem(backupObjectId, kind, 0L, null)
                // Example: for kinds Photos then Videos, Photos is added and Videos skipped, since
                // the check looks at list contents, not selection.
                val isPhotosOrVideosItem = (kind == ResourceKind.Photos) || (kind == ResourceKind.Videos)
                // Photos and Videos are listed only once: skip them when one of them is already in the list
                if (!isPhotosOrVideosItem || !hasPhotosOrVideosSelected()) {
                    getItems().add(resourceItem)
                }
            }
        viewState.showItems(filterItems(getItems()))
        viewState.hideProgress()
        release()
    }

    /**
     * True when any listed item is Photos or Videos.
     */
    private fun hasPhotosOrVideosSelected() = getItems().any { it.resourceKind in setOf(ResourceKind.Photos, ResourceKind.Videos) }

    /**
     * False only when all four strings and the backup id match; a null backupId always counts as
     * changed.
     */
    fun isDestinationChanged(
        destinationItemId: String,
        destinationName: String,
        archiveId: String,
        archiveName: String,
        backupId: Long?
    ): Boolean = !(this.diId == destinationItemId && this.name == destinationName && this.archiveId == archiveId && this.archiveName == archiveName && backupId != null && this.sliceId == backupId)

    override fun selectItem(item: ResourceItem) {
        if (item.hasNoResourceTypes()) {
            viewState.showNoResourceTypes()
        } else {
            (scenario as FilesScenario).openArchiveForResources(diId, archiveId, sliceId, item.resourceKind)
        }
    }

    /**
     * savedState is unused; reloads without forcing, so cached items are shown again when present.
     */
    fun onStateRestored(savedState: Bundle?) {
        updateRestoreState(false)
    }

    override fun notifySelectionChanged(selectableItem: ResourceItem) {
        // toggling Videos merges its state into the Photos item, which is toggled instead
        if (selectableItem.resourceKind == ResourceKind.Videos) {
            val photos = getItems().firstOrNull { it.resourceKind == ResourceKind.Photos }
            photos?.run {
                // Photos stays selected if either item was; e.g. Photos off plus Videos on gives
                // Photos on. Without a Photos item, Videos is notified as itself.
                isSelected = isSelected || selectableItem.isSelected
                super.notifySelectionChanged(photos)
                return
            }
        }
        super.notifySelectionChanged(selectableItem)
    }

    /**
     * forced clears the list and loads with REFRESH; otherwise CACHED_REFRESH_IF_NULL is used.
     * Cached items plus a known backupObjectId skip loading entirely.
     */
    override fun updateRestoreState(forced: Boolean) {
        viewState.showProgress()
        release()
        // Both loads append to the same list, so a second one is not started while either tag is
        // active.
        if (!hasTag(LIST_TASK_TAG) && !hasTag(DEVICE_TASK_TAG)) {
            Logger.debug("updateList($forced)")
            if (forced) {
                getItems().clear()
            }

            if (getItems().isNotEmpty() && ::backupObjectId.isInitialized) {
                viewState.showItems(filterItems(getItems()))
                viewState.hideProgress()
                release()
            } else {
                addDisposable(
                    LIST_TASK_TAG,
                    archiveInteractor
                        .removeArchiveFromDestinations(arrayOf(diId), archiveId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally { clearTag(LIST_TASK_TAG) }
                        // nothing emitted: the archive does not exist
                        .switchIfEmpty { handleGetDestinationItemError(NoArchiveFoundException(archiveId)) }
                        .subscribe(
                            { startDestinationLoad(it, if (forced) RetrievalStrategy.REFRESH else RetrievalStrategy.CACHED_REFRESH_IF_NULL) },
                            this::handleGetDestinationItemError
                        )
                )
            }
        } else {
            Logger.info("Ignore updateList($forced) process because has active one")
        }
    }

    override fun destroyView(removeFromStack: Boolean) {
        // Tags are cleared only when the presenter stays on the stack, so a later
        // updateRestoreState can start a fresh load.
        if (!removeFromStack) {
            clearTag(LIST_TASK_TAG)
            clearTag(DEVICE_TASK_TAG)
        }
        super.destroyView(removeFromStack)
    }

    companion object Factory {

        /**
         * Also used as screenName in init.
         */
        val TAG: String = "ProvidersListPresenter"

        private const val LIST_TASK_TAG: String = "GET_LIST_TASK_TAG"
        private const val DEVICE_TASK_TAG = "GET_BACKUP_DEVICE_TASK_TAG"

        fun newInstance(
            destinationId: String,
            destinationName: String,
            archiveId: String,
            archiveName: String,
            backupId: Long?
        ): ProvidersListPresenter = ProvidersListPresenter().apply {
            // slice_id is stored only when backupId is non-null; the four strings are always
            // stored.
            setArguments(
                Bundle().apply {
                    backupId?.run { putLong("slice_id", this) }
                    putString("archive_id", archiveId)
                    putString("archive_name", archiveName)
                    putString("di_id", destinationId)
                    putString("name", destinationName)
                }
            )
        }
    }
}
