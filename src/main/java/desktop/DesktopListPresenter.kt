/*
 * Loads the children of one backed-up object on an IO thread, turns them into list items and
 * caches them in the base's item list. updateRestoreState is the single entry point for loading. A
 * tagged disposable stops a second load from starting while one is running. Cached items are shown
 * directly unless a reset is requested. Selecting a regular file toggles its selection, and any
 * other kind opens through the FilesScenario.
 */
package desktop

import restore.RestorableItem
import android.os.Bundle
import app.backup.model3.FileNode
import app.backup.model3.FileSource
import app.backup.model3.ItemId
import app.backup.model3.RetrievalStrategy
import com.ralrorel.mobile.domain.exception.MissingPlatformUrlException
import com.ralrorel.mobile.ui.RestoreSelectionPresenter
import app.backups.flow.FilesScenario
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import logging.Logger2
import app.model.ResourceKind
import app.backup.model2.PermissionHelper

internal class DesktopListPresenter : RestoreSelectionPresenter<DesktopListItem, DesktopListView>(null, true) {
    init {
        screenName = PRESENTER_TAG
    }

    override fun updateRestoreState(resetCache: Boolean) {
        viewState.showProgress()
        // Progress is shown before this check, so a skipped call leaves the spinner up until the
        // running load hides it.
        if (hasTag(GET_CHILDREN_TAG)) {
            Logger2.info("Ignore updateList($resetCache) process because has active one")
            return
        }
        Logger2.debug("updateList($resetCache)")
        if (resetCache) {
            getItems().clear()
        }
        // Cached items are shown without touching the backend.
        if (getItems().isNotEmpty()) {
            viewState.showItems(filterItems(getItems()))
            viewState.hideProgress()
            release()
            return
        }
        // Loading runs on the IO scheduler and results are delivered on the main thread. Only
        // REGULAR nodes become downloadable items. doFinally clears the tag after success, error
        // or disposal, which lets the next call load again.
        val d = Single.fromCallable { loadChildren(resetCache) }
            .map { desktopObjects ->
                desktopObjects.map { desktopObject ->
                    DesktopListItem(desktopObject, desktopObject.getKind() == FileNode.FileKind.REGULAR)
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { clearTag(GET_CHILDREN_TAG) }
            .subscribe({ desktopListItems ->
                val filteredDesktopObjects = filterItems(desktopListItems)
                getItems().addAll(filteredDesktopObjects)
                viewState.showItems(filteredDesktopObjects)
                viewState.hideProgress()
                release()
            }) { t ->
                viewState.hideProgress()
                // Exceptions thrown by loadChildren, such as a missing archive or object, end up
                // here.
                viewState.showError(t)
                release()
            }
        // The tag checked by hasTag is registered here. Because results are posted to the main
        // thread, a call made on the main thread registers it before doFinally can clear it.
        addDisposable(GET_CHILDREN_TAG, d)
    }

    override fun destroyView(clearDataSource: Boolean) {
        // The load tag is cleared only when the data source is being kept.
        if (!clearDataSource) {
            clearTag(GET_CHILDREN_TAG)
        }
        super.destroyView(clearDataSource)
    }

    /** SelectedItemsHolder's question, answered by the base's selection. */
    override fun hasSelection(): Boolean = hasSelection

    override fun filterItems(items: List<DesktopListItem>): List<DesktopListItem> {
        return items
    }

    @Throws(MissingPlatformUrlException::class)
    private fun loadChildren(reset: Boolean): List<FileNode> {
        val archivesList = destinationManager.getDestinationById(diId).securityPolicy
        val archive = archivesList.listPlans(RetrievalStrategy.CACHED_REFRESH_IF_NULL)
            .flatten()
            .find { it.id == archiveId }
            ?: throw RuntimeException("An archive with id=$archiveId not found")

        val item = archive.getItem(repObjectId, reset)
            ?: throw RuntimeException("An object with id=$repObjectId not found")

        val fileSource = (item as? FileSource)
            ?: throw RuntimeException("The object is not DesktopBrowsable instance but $item")
        return fileSource.listFiles(RetrievalStrategy.CACHED_REFRESH_IF_NULL)
            .flatten()
            .toList()
    }

    override fun buildPermissionsSet(itemsToRestore: Collection<Pair<String, RestorableItem>>): Set<String> {
        // The permission set is always that of the Photos kind, whatever items are being restored.
        return PermissionHelper.getKindPermissions(ResourceKind.Photos)
    }

    companion object DesktopListPresenterFactory {
        fun newInstance(repositoryObjectId: ItemId, destinationId: String, archiveId: String, sliceId: Long): DesktopListPresenter =
            DesktopListPresenter().apply {
                arguments = Bundle().apply {
                    putString("di_id", destinationId)
                    putString("archive_id", archiveId)
                    putLong("slice_id", sliceId)
                    putSerializable("rep_object_id", repositoryObjectId)
                }
            }

        /**
         * The fragment uses this tag to look up an existing presenter in the holder.
         */
        const val PRESENTER_TAG = "DesktopListPresenter"
        private const val GET_CHILDREN_TAG = "GET_CHILDREN_TAG"
    }

    /**
     * Returns true if the backup differs or the object id differs; the fragment then creates a new
     * presenter.
     */
    fun isDifferentObject(
        repositoryObjectId: ItemId,
        destinationItemId: String,
        archiveId: String,
        backupId: Long
    ): Boolean = isDifferentBackup(destinationItemId, archiveId, backupId) || repObjectId != repositoryObjectId

    override fun selectItem(item: DesktopListItem) {
        // A regular file is selected; any other kind opens as a nested listing through the
        // scenario.
        if (item.type == FileNode.FileKind.REGULAR) {
            selectSingleItem(item)
        } else {
            val scenario = scenario as FilesScenario
            scenario.openDesktopObject(item.desktopObject, diId, archiveId, sliceId)
        }
    }

    fun reloadList() {
        updateRestoreState(false)
    }
}
