/*
 * Drives the backup-found screen. restoreView builds the three resolve choices, pushes them to the
 * view, and shows progress again if a delete or browse request is still tagged. A row click goes
 * to the flow scenario in one of three ways: connect to the existing backup, delete and create new
 * (with a confirmation dialog when there is an archive id), or browse after loading the archive.
 * Background work runs on the io scheduler, and results arrive on the main thread. Disposables are
 * stored under DELETE_TAG or BROWSE_TAG, and each tag is cleared when its request finishes. The
 * scenario must be set before clicks or back arrive.
 */
package app.backup.found

import android.os.Bundle
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.App
import com.ralrorel.mobile.domain.exception.CancelException
import com.ralrorel.mobile.ui2.backups.choose.FromWhere
import app.backup.model2.AppConfig
import app.backups.flow.BackupFlowPresenter
import app.backups.flow.DestinationInfo
import app.backup.model3.RetrievalStrategy
import app.di.DestinationType
import logging.Logger
import app.restore.TaggedBaseView
import java.util.LinkedList
import io.reactivex.Single as t_2
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class BackupFoundPresenter : TaggedBaseView<BackupFoundView, BackupFlowPresenter>() {
    /**
     * Read lazily from the bundle filled by newInstance; it is also one of the values compared in
     * hasDestinationChanged.
     */
    private val fromWhere: FromWhere by lazy { requireArguments().getSerializable("from_where") as FromWhere }

    init {
        // Uses the same TAG value that tag returns and that the fragment passes to
        // presentersHolder.findScreen.
        screenName = TAG
        App.component().inject(this)
    }

    /**
     * True if any of the six values differs; for example, the same ids with a different fromWhere
     * gives true, so the fragment builds a new presenter. archiveName is not compared.
     */
    fun hasDestinationChanged(
        destinationItemId: String,
        destinationName: String,
        archiveId: String,
        migrationArchiveId: String,
        migrationArchiveName: String,
        fromWhere: FromWhere
    ): Boolean {
        return this.diId != destinationItemId
                || this.name != destinationName
                || this.archiveId != archiveId
                || this.migrationArchiveId != migrationArchiveId
                || this.migrationArchiveName != migrationArchiveName
                || this.fromWhere != fromWhere
    }

    /**
     * Returns whatever the scenario reports; the fragment uses this as its back-press result.
     */
    fun canOpenFrom(): Boolean {
        return scenario.onBackFromBackupFoundScreen(fromWhere)
    }

    /**
     * savedInstanceState is unused; the list is rebuilt on each call, and only then is pending
     * progress shown again.
     */
    fun restoreView(savedInstanceState: Bundle?) {
        loadResolveTypes()
        resumePendingRequests()
    }

    override fun destroyView(isBackStack: Boolean) {
        // On a back-stack destroy the tags stay, so a later restoreView shows progress for
        // requests still running; otherwise both tags are cleared.
        if (!isBackStack) {
            clearTag("DELETE_TAG")
            clearTag("BROWSE_TAG")
        }
        super.destroyView(isBackStack)
    }

    private fun resumePendingRequests() {
        // The two checks are independent; if both tags are present, showProgress runs twice.
        if (hasTag("DELETE_TAG")) {
            viewState.showProgress()
        }
        if (hasTag("BROWSE_TAG")) {
            viewState.showProgress()
        }
    }

    /**
     * Blocks the calling thread, so it is only called from fromCallable on the io scheduler. It
     * returns false without deleting for a CLOUD destination while AppConfig.isRestricted is set.
     * Otherwise it removes the archive, deletes its backup info, and reports isArchiveMissing, so
     * true means the archive is confirmed gone; a thrown error reaches the subscriber's error
     * callback.
     */
    private fun deleteBackupInBackground(archiveId: String): Boolean {
        return if (destinationManager.getDestinationById(diId).type === DestinationType.CLOUD && AppConfig.isRestricted) {
            false
        } else {
            archiveInteractor.removeArchive(diId, archiveId).blockingAwait()
            backupPlanInteractor.deleteBackupInfo(diId, archiveId).blockingAwait()
            backupPlanInteractor.isArchiveMissing(diId, archiveId).blockingGet()
        }
    }

    /**
     * A cancelled dialog leaves the screen as it is.
     */
    fun onDeleteCancelled() {
        //nothing
    }

    fun onDeleteButtonClick() {
        viewState.showProgress()
        // Prefers archiveId and falls back to migrationArchiveId when it is empty; for example, ""
        // and "m1" deletes "m1".
        val id = if (archiveId.isEmpty()) migrationArchiveId else archiveId
        val disposable = t_2.fromCallable { deleteBackupInBackground(id) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { onDeleteFinished() }
            .subscribe(
                { success ->
                    viewState.hideProgress()
                    // Only a confirmed deletion moves the flow on; false leaves the user on this
                    // screen with an error message.
                    if (success) {
                        scenario.onDeleteArchive3(DestinationInfo(diId), fromWhere)
                    } else {
                        viewState.showDeleteError()
                    }
                }
            ) { throwable -> viewState.showError(throwable)}
        // Stored under DELETE_TAG so resumePendingRequests can show progress again if the view is
        // recreated while the delete runs.
        addDisposable("DELETE_TAG", disposable)
    }

    fun onListItemClick(backupFoundListItem: BackupFoundListItem) {
        val resolveType = backupFoundListItem.resolveType
        Logger.error("onSelectBackupFoundResolveType(" + resolveType + ", " + fromWhere + ")")
        when (resolveType) {
            ResolveType.CONTINUE_EXISTING -> {
                // Passes both archive ids unchanged; the scenario receives migrationArchiveId even
                // when archiveId is set.
                scenario.connectToExistingDestination(
                    diId,
                    name,
                    archiveId,
                    migrationArchiveId,
                    fromWhere
                )
            }

            ResolveType.DELETE_AND_CREATE_NEW -> {
                // With no archive id of either kind there is nothing to delete, so the flow moves
                // on without asking for confirmation.
                if (archiveId.isEmpty() && migrationArchiveId.isEmpty()) {
                    scenario.onDeleteArchive3(DestinationInfo(diId), fromWhere)
                } else {
                    viewState.showDeleteBackupDialog()
                }
            }

            ResolveType.BROWSE -> {
                viewState.showProgress()
                val single = lastBackupInteractor.loadArchive(diId, true, false)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doAfterTerminate { onBrowseFinished() }

                val disposable = single.subscribe(
                    { device ->
                        val selectedDevice =
                            device?.getDevice(RetrievalStrategy.ONLY_CACHED_WITH_NULL, true)
                        // A missing device, or none in the cache, opens browsing with empty
                        // archive id and name; otherwise this presenter's archiveId and
                        // archiveName are passed.
                        if (selectedDevice == null) {
                            scenario.onBrowseExistsBackup(
                                diId,
                                name,
                                "",
                                "",
                                fromWhere
                            )
                        } else {
                            scenario.onBrowseExistsBackup(
                                diId,
                                name,
                                archiveId,
                                archiveName,
                                fromWhere
                            )
                        }
                    },
                    {
                        when (it) {
                            is CancelException -> {
                                Logger.info(
                                    "Error while try get backup plan from the archive. " +
                                            "Archive password entering was canceled by user."
                                )
                            }

                            else -> {
                                viewState.showError(it)
                            }
                        }
                    },
                    { onBrowseAborted() }
                )
                // Stored under BROWSE_TAG so recreation during the load shows progress again.
                addDisposable("BROWSE_TAG", disposable)
            }
        }
    }

    private fun onDeleteFinished() {
        clearTag("DELETE_TAG")
        viewState.hideProgress()
    }

    private fun onBrowseFinished() {
        clearTag("BROWSE_TAG")
        viewState.hideProgress()
    }

    /**
     * Delegates to the view, which runs its back handling and shows the toolbar again.
     */
    private fun onBrowseAborted() {
        viewState.onNextClicked()
    }

    fun loadResolveTypes() {
        // Runs first so the list is in its loading state before the rows are added.
        viewState.restoreBackupList()
        val items = LinkedList<BackupFoundListItem>()
        // The order CONTINUE_EXISTING, DELETE_AND_CREATE_NEW, BROWSE sets the row order on screen.
        items.add(
            BackupFoundListItem(
                ResolveType.CONTINUE_EXISTING,
                R.string.fragment_backup_found_item_connect_title,
                R.string.fragment_backup_found_item_connect_info,
                R.drawable.ic_connect_24px
            )
        )
        items.add(
            BackupFoundListItem(
                ResolveType.DELETE_AND_CREATE_NEW,
                R.string.fragment_backup_found_item_overwrite_title,
                R.string.fragment_backup_found_item_overwrite_info,
                R.drawable.ic_new_24px
            )
        )
        items.add(
            BackupFoundListItem(
                ResolveType.BROWSE,
                R.string.fragment_backup_found_item_browse_title,
                -1,
                R.drawable.ic_recover_24px
            )
        )
        viewState.showBackups(items)
        // Called after showBackups, so it sees the list already filled.
        viewState.showEmptyState()
    }

    companion object {
        private const val TAG = "BackupFoundPresenter"

        val tag: String
            get() = TAG

        /**
         * Writes the same keys as BackupFoundFragment.newInstance; this presenter reads
         * "from_where" lazily.
         */
        fun newInstance(
            destinationId: String,
            destinationName: String,
            archiveId: String,
            migrationArchiveId: String,
            archiveName: String,
            migrationArchiveName: String,
            fromWhere: FromWhere
        ): BackupFoundPresenter {
            val presenter = BackupFoundPresenter()
            val arguments = Bundle()
            arguments.putString("di_id", destinationId)
            arguments.putString("name", destinationName)
            arguments.putString("archive_id", archiveId)
            arguments.putString("migration_archive_id", migrationArchiveId)
            arguments.putString("archive_name", archiveName)
            arguments.putString("migration_archive_name", migrationArchiveName)
            arguments.putSerializable("from_where", fromWhere)
            presenter.arguments = arguments
            return presenter
        }
    }
}
