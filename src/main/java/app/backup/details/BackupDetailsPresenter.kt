/*
 * Drives a backup-details screen for the destination whose id is stored under "di_id" by
 * newInstance. loadData starts a watcher that rebuilds the backup card whenever the backup's
 * update time changes, builds the settings list for the destination, and re-shows progress for any
 * delete or unlink still running. Clicks on list items go through handleSettingsItem, which reads
 * the destination cached by the watcher to rename it, open data selection, unlink it or ask before
 * deleting it. Each background operation is stored under a string tag, and a tag that is already
 * present makes the matching start method return without starting again.
 */
package app.backup.details

import android.content.Context
import android.os.Bundle
import app.archive.BackupInfo
import app.backups.composite.DestinationItem
import app.backups.flow.BackupFlowPresenter
import app.backups.flow.DestinationInfo
import app.di.Destination
import app.login.LoginScreen
import app.restore.TaggedBaseView
import com.ralrorel.cyberb2c.R
import com.ralrorel.mobile.domain.exception.NoDiFoundException
import logging.Logger
import settings.ui.MenuOption
import settings.ui.SettingsItemModel
import io.reactivex.Single as t_2
import io.reactivex.disposables.Disposable as c_2
import java.util.LinkedList
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class BackupDetailsPresenter : TaggedBaseView<BackupDetailsView, BackupFlowPresenter>() {

    /**
     * Written on every watcher emission and read by handleSettingsItem and doRemoveArchive, so
     * those need at least one emission first; handleSettingsItem checks for this, but
     * doRemoveArchive does not.
     */
    private lateinit var compositeBackupsListItem: DestinationItem
    private var backupDetailsItems: LinkedList<SettingsItemModel>? = null
    /**
     * The name item currently unlocked for editing; it is cleared once the edit is committed or
     * reverted.
     */
    private var editingItem: SettingsItemModel? = null
    /**
     * The view sets this and nameChanged through the update methods; fillList reads both once and
     * then resets them, so a pending edit is restored only on the next rebuild.
     */
    private var editedName: String? = null
    private var nameChanged: Boolean? = null

    init {
        screenName = "BackupDetailsPresenter"
    }

    /**
     * Shows progress again for operations still tagged on entry, such as a delete or unlink that
     * outlived a configuration change because destroyView keeps those two tags.
     */
    private fun closeFinishedOperations() {
        if (hasTag("DELETE_ARCHIVE_TAG")) viewState.showProgress()
        if (hasTag("UNLINK_TAG")) viewState.showLoading()
    }

    /**
     * A second request while an unlink is tagged only shows the loading indicator again, so at
     * most one sign-out runs at a time.
     */
    private fun doUnlink() {
        if (hasTag("UNLINK_TAG")) {
            Logger.warn("Ignore 'doUnlink' process because has active one")
            viewState.showLoading()
        } else {
            Logger.info("doUnlink")
            viewState.showLoading()
            // doAfterTerminate runs after either completion or error, so the tag is cleared and
            // loading hidden in both cases, but not if the subscription is disposed first.
            val disposable: c_2 = getSignOutCompletable(diId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate({ clearTag("UNLINK_TAG"); viewState.hideLoading() })
                .subscribe(io.reactivex.functions.Action { scenario.onLoadingDismissed() }
                ) { e: Throwable -> viewState.showError(e) }
            addDisposable("UNLINK_TAG", disposable)
        }
    }

    /**
     * The destination lookup runs on the destination manager's scheduler and the view is updated
     * on the main thread.
     */
    private fun fillList() {
        val disposable =
            t_2.fromCallable { destinationManager.getDestinationById(diId) }.map { destinationItem: Destination ->
                    val itemsList = LinkedList<SettingsItemModel>()
                    // Valid destinations, and invalid ones that already have an archive id and
                    // need no migration, get only a remove entry; every other destination gets the
                    // name, data-to-backup and delete entries.
                    if (destinationItem.isValid) {
                        val settingsItem = SettingsItemModel(MenuOption.REMOVE_DESTINATION)
                        settingsItem.attention = true
                        settingsItem.titleResId = R.string.detail_item_remove_title
                        itemsList.add(settingsItem)
                        backupDetailsItems = itemsList
                    } else if (destinationItem.destinationInfo.getBackupInfo().archiveId.length > 0 == true
                        && !destinationItem.shouldMigrate(false)
                    ) {
                        val settingsItem = SettingsItemModel(MenuOption.REMOVE_DESTINATION)
                        settingsItem.attention = true
                        settingsItem.titleResId = R.string.detail_item_remove_title
                        itemsList.add(settingsItem)
                        backupDetailsItems = itemsList
                    } else {
                        val nameSettingsItem = SettingsItemModel(MenuOption.DESTINATION_NAME)
                        nameSettingsItem.editable = true
                        nameSettingsItem.titleResId = R.string.detail_item_name_title
                        nameSettingsItem.unlocked = nameChanged == true
                        // The edited name wins only when nameChanged is true and the text is not
                        // blank; with nameChanged true and editedName "  " the owner is shown
                        // instead.
                        nameSettingsItem.description =
                            editedName?.let {
                                if (nameSettingsItem.unlocked &&
                                    !it.isBlank()
                                ) it
                                else null
                            } ?: destinationItem.owner
                        nameChanged = false
                        editedName = null
                        itemsList.add(nameSettingsItem)
                        val toBackupSettingsItem = SettingsItemModel(MenuOption.DATA_TO_BACKUP)
                        toBackupSettingsItem.checkable = true
                        toBackupSettingsItem.endIconResId = R.drawable.ic_arrow_24px
                        toBackupSettingsItem.titleResId = R.string.detail_item_data_to_backup
                        itemsList.add(toBackupSettingsItem)
                        val removeSettingsItem = SettingsItemModel(MenuOption.DELETE_BACKUP)
                        removeSettingsItem.attention = true
                        removeSettingsItem.titleResId = R.string.detail_item_delete_title
                        itemsList.add(removeSettingsItem)
                        backupDetailsItems = itemsList
                    }
                    itemsList
                }.subscribeOn(destinationManager.scheduler).observeOn(AndroidSchedulers.mainThread())
                .doFinally { clearTag("GET_DESTINATION_ITEM_TAG") }
                .subscribe(
                    { itemsList: LinkedList<SettingsItemModel> ->
                        viewState.showBackupDetails(
                            itemsList
                        )
                        viewState.refreshViews()
                    }
                ) { throwable: Throwable ->
                    clearTag(
                        "GET_DESTINATION_ITEM_TAG"
                    )
                    viewState.refreshViews()
                    // A missing destination dismisses the screen through the scenario instead of
                    // showing an error.
                    if (throwable is NoDiFoundException) scenario.onLoadingDismissed() else viewState.showError(
                        throwable
                    )
                }
        addDisposable("GET_DESTINATION_ITEM_TAG", disposable)
    }

    /**
     * Emits a new card each time the watched backup's update time changes, looking up the
     * destination by the backup's own id.
     */
    private fun observeBackupInfo() {
        if (hasTag("OBSERVE_BACKUP_INFO_TAG")) {
            Logger.debug("Ignore 'observeBackup' process because has active one")
            viewState.refreshViews()
        } else if (!hasTag("OBSERVE_BACKUP_INFO_TAG")) {
            val disposable = backupStateWatcher.getBackupById(diId)
                // only pass on backup info whose update time has changed
                .distinctUntilChanged { old: BackupInfo, new: BackupInfo -> old.updateTime == new.updateTime }
                .map<DestinationItem>(
                    { backupInfo: BackupInfo ->
                        Logger.verbose("update $backupInfo")
                        val destinationItem = destinationManager.getDestinationById(backupInfo.id)
                        compositeBackupsListItem = DestinationItem(destinationItem, backupInfo)
                        compositeBackupsListItem
                    }
                ).subscribeOn(backupStateWatcher.statusFlow).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    { item: DestinationItem ->
                        viewState.bindBackupCard(item)
                        viewState.refreshViews()
                    }
                ) { throwable: Throwable ->
                    viewState.refreshViews()
                    viewState.showError(throwable)
                }
            addDisposable("OBSERVE_BACKUP_INFO_TAG", disposable)
        }
    }

    /**
     * Clicks that arrive before the first watcher emission are ignored, because there is no cached
     * destination to act on yet.
     */
    private fun handleSettingsItem(settingsItem: SettingsItemModel) {
        if (::compositeBackupsListItem.isInitialized) {
            val destinationItem: Destination =
                compositeBackupsListItem.destinationItem ?: throw IllegalStateException(
                    "Fake destination item clicked"
                )
            val menu: MenuOption =
                settingsItem.settingsItem
            when (menu) {
                MenuOption.REMOVE_DESTINATION -> doUnlink()
                MenuOption.DESTINATION_NAME -> {
                    // Each click on the name item toggles it between editing and locked; the edit
                    // is committed only on the click that locks it.
                    settingsItem.unlocked = !settingsItem.unlocked
                    editingItem = settingsItem
                    if (!settingsItem.unlocked) {
                        // The description is trimmed first, so " Tablet " against owner "Phone"
                        // becomes "Tablet" and is saved through setOwner, while a blank or
                        // unchanged name puts the owner back.
                        val newName =
                            editingItem?.description?.trim()?.toString() ?: ""
                        if (newName.isBlank()
                            || destinationItem.owner == newName
                        ) {
                            editingItem?.description = destinationItem.owner
                        } else {
                            destinationItem.setOwner(newName)
                            // The card is rebuilt from the same destination and backup info so
                            // that it shows the new owner at once, without waiting for the
                            // watcher.
                            viewState.bindBackupCard(
                                DestinationItem(
                                    compositeBackupsListItem.destinationItem,
                                    compositeBackupsListItem.backupInfo
                                )
                            )
                        }
                        editingItem = null
                    }
                    viewState.onSettingClicked(settingsItem)
                }
                MenuOption.DATA_TO_BACKUP -> {
                    val name = destinationItem.getName() ?: ""
                    scenario.openBackupDetailsWithDestination(
                        destinationItem.getId(),
                        name
                    )
                }
                MenuOption.DELETE_BACKUP -> viewState.showAlertDialog(destinationItem)
                else -> Unit
            }
        }
    }

    /**
     * Runs the steps in order: cancel the backup, remove the archive, delete the backup info, then
     * report through isArchiveMissing whether the archive is gone.
     */
    fun doRemoveArchive(context: Context) {
        if (hasTag("DELETE_ARCHIVE_TAG")) {
            Logger.warn("Ignore 'doRemoveArchive' process because has active one")
            viewState.showProgress()
        } else {
            Logger.info("doRemoveArchive")
            val destination: Destination =
                compositeBackupsListItem.destinationItem ?: throw IllegalStateException("Fake destination item archive is being removed")
            viewState.showProgress()
            // Because of andThen, each step starts only after the one before it completes, and an
            // error in any step skips the rest and goes to showError.
            val completable = continuousBackupEngine.cancelBackup(destination.getId()).andThen(
                archiveInteractor.removeArchive(destination.getId(), destination.getPath())
            ).andThen(backupPlanInteractor.deleteBackupInfo(destination.getId(), destination.getPath()))
                .andThen(backupPlanInteractor.isArchiveMissing(destination.getId(), destination.getPath()))
            val disposable: c_2 = completable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    clearTag("DELETE_ARCHIVE_TAG")
                    viewState.hideProgress()
                }
                .subscribe(
                    { success: Boolean ->
                        if (success) viewState.hideProgress() else viewState.showDeleteFailure()
                        scenario.onDeleteArchive3(
                            DestinationInfo(
                                destination.getId(),
                                destination.getName()
                            ), LoginScreen.BACKUP_DETAILS
                        )
                    },
                    { throwable: Throwable -> viewState.showError(throwable) }
                )
            addDisposable("DELETE_ARCHIVE_TAG", disposable)
        }
    }

    /**
     * Only the delete and unlink jobs survive a configuration change.
     */
    override fun destroyView(isConfigurational: Boolean) {
        // После смены конфигурации продолжаем процесс разлинковки диска
        if (!isConfigurational) {
            clearTag("DELETE_ARCHIVE_TAG")
            clearTag("UNLINK_TAG")
        }
        // The load and watch tags are always cleared, so the next loadData subscribes again
        // instead of stopping at the hasTag check.
        clearTag("GET_DESTINATION_ITEM_TAG")
        clearTag("OBSERVE_BACKUP_INFO_TAG")
        super.destroyView(isConfigurational)
    }

    /**
     * True when the given id differs from the id this presenter shows.
     */
    fun isDifferentDestination(destinationItemId: String): Boolean =
        diId != destinationItemId

    fun onCheckClick(settingsItem: SettingsItemModel) {
        Logger.info("onCheckClick:$settingsItem")
        handleSettingsItem(settingsItem)
    }

    fun onClick(settingsItem: SettingsItemModel) {
        Logger.info("onClick:$settingsItem")
        handleSettingsItem(settingsItem)
    }

    fun updateNameChanged(value: Boolean?) {
        nameChanged = value
    }

    /**
     * Locks an open name edit without saving it, tells the view, and returns true; it returns
     * false when no edit is open.
     */
    fun revertEditingItem(): Boolean {
        if (editingItem != null && editingItem!!.unlocked) {
            editingItem!!.unlocked = false
            viewState.onSettingClicked(editingItem!!)
            editingItem = null
            return true
        }
        return false
    }

    fun updateEditedName(newName: String?) {
        editedName = newName
    }

    /**
     * The watcher is started before the list is built, so the cached destination can exist by the
     * time the first click arrives.
     */
    fun loadData() {
        viewState.refreshDetails()
        observeBackupInfo()
        fillList()
        closeFinishedOperations()
    }

    companion object Factory {
        /**
         * The destination id is passed in the arguments bundle under "di_id".
         */
        fun newInstance(id: String): BackupDetailsPresenter =
            BackupDetailsPresenter().apply {
                setArguments(
                    Bundle().apply {
                        putString("di_id", id)
                    }
                )
            }
    }
}
